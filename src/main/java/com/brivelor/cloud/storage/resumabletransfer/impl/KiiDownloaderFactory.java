/*
 * Rejects a holder that has no URI with InvalidHolderException; otherwise it builds a downloader
 * for that URI. Downloaders are not cached, so every call returns a new instance that shares no
 * running state with earlier ones.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;

/**
 * Makes downloaders of saved holders.
 */
public class KiiDownloaderFactory {

    public static KiiDownloaderImpl newDownloader(Context context, FileHolderImpl holder,
            File destFile) throws InvalidHolderException {
        if (!holder.holderExists()) {
            throw new InvalidHolderException("The holder has not been saved.");
        }
        // The constructor reads KiiUser.getCurrentUser(), so a user must be logged in before this
        // call.
        return new KiiDownloaderImpl(context, holder.getHolderUri(), destFile);
    }
}
