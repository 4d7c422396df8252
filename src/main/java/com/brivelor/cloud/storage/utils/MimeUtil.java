package com.brivelor.cloud.storage.utils;

import java.io.File;
import java.net.URLConnection;

public class MimeUtil {

    /**
     * The MIME type of a file, from its name; application/octet-stream when it is not known.
     */
    public static String getInfoByFile(File file) {
        // Goes by the file's name only. The content is never read.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }
}
