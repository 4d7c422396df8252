/*
 * Computes the MD5 of a file's whole content and returns it as 32 lowercase hex characters. The
 * file is read in 8192-byte blocks, so memory use does not grow with the file's size, and the
 * stream is closed even when a read fails.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash of a whole file's content, which ties an upload's chunks to one version of the file.
 */
public class HashGenerator {

    public String getHash(File file) throws IOException {
        try {
            // Every Java platform must support MD5, so the NoSuchAlgorithmException branch is not
            // expected and is rethrown unchecked.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // "%02x" keeps leading zeros and prints negative bytes as their unsigned value:
                // 0x0a gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unexpected error", e);
        }
    }
}
