package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes uploaders, and keeps them by holder URI and file, so that every caller reaches the same
 * uploader for one upload: a listing sees, and can suspend, an upload that runs.
 */
public class KiiUploaderFactory {

    /**
     * Guarded by the class lock. Entries are never removed, so every uploader filed here lives as
     * long as the class.
     */
    private static final Map<String, KiiUploaderImpl> UPLOADERS =
            new HashMap<String, KiiUploaderImpl>();

    public static synchronized KiiUploaderImpl newUploader(Context context,
            FileHolderImpl holder, File sourceFile) throws RTransferInfoStore.StoreException {
        Uri holderUri = holder.getHolderUri();
        // A holder without a URI has no key, so every such call makes a new uploader.
        KiiUploaderImpl uploader = holderUri == null ? null
                : UPLOADERS.get(key(holderUri, sourceFile));
        if (uploader == null) {
            uploader = new KiiUploaderImpl(context, holder, sourceFile);
            if (holderUri != null) {
                UPLOADERS.put(key(holderUri, sourceFile), uploader);
            }
        }
        return uploader;
    }

    /**
     * Files an uploader made before its holder had a URI under the holder's real URI.
     */
    public static synchronized void onRealUriGenerated(KiiUploaderImpl uploader, Uri realUri) {
        // Later calls with this holder URI and file get this uploader; it replaces any uploader
        // filed under the same key.
        UPLOADERS.put(key(realUri, uploader.getSourceFile()), uploader);
    }

    private static String key(Uri holderUri, File sourceFile) {
        return holderUri + " " + sourceFile.getAbsolutePath();
    }
}
