package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * One upload at a time into one holder: holds the holder URIs of the running uploads.
 */
public class UploaderSemaphore {

    /**
     * Keyed by holder URI, or by the uploader itself before it has one. After onRealUriGenerated,
     * one uploader can hold both keys.
     */
    private static final Map<Object, KiiUploaderImpl> HELD = new HashMap<Object, KiiUploaderImpl>();

    /**
     * Holds the uploader's holder URI, or the uploader itself while its holder is not saved yet;
     * false when the uploader, or another one into that holder, runs.
     */
    static synchronized boolean acquire(KiiUploaderImpl uploader) {
        Uri uri = uploader.getHolderUri();
        Object key = uri == null ? uploader : uri;
        if (HELD.containsKey(key) || HELD.containsValue(uploader)) {
            return false;
        }
        HELD.put(key, uploader);
        return true;
    }

    static synchronized void release(KiiUploaderImpl uploader) {
        // Removes every key the uploader holds, matched by identity.
        HELD.values().removeIf(held -> held == uploader);
    }

    /**
     * The uploader's holder was saved, or found saved: hold its real URI for the uploader.
     */
    public static synchronized void onRealUriGenerated(KiiUploaderImpl uploader, Uri realUri) {
        // The uploader's earlier key stays until release.
        HELD.put(realUri, uploader);
    }
}
