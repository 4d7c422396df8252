package com.brivelor.cloud.storage.utils;

import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileHolderImpl;

public class Utils {

    /**
     * The REST address of a holder's or bucket's URI: the base URL, then the URI's authority and
     * path. For example brivelor://buckets/photos becomes BASE/buckets/photos.
     */
    public static Uri getUFEUri(Uri uri) {
        // getPath keeps its leading slash, so it is appended with no extra one.
        return Uri.parse(path(Kii.getBaseUrl(), uri.getAuthority()) + uri.getPath());
    }

    /**
     * Joins the parts with "/".
     */
    public static String path(String... parts) {
        // No slash is added or removed: path("a/", "b") gives "a//b".
        return String.join("/", parts);
    }

    /**
     * The holder that a saved holder URI names.
     */
    public static FileHolderImpl createHolderByUri(Uri holderUri) {
        return new FileHolderImpl(null, holderUri);
    }
}
