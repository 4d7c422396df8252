package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The task of one upload run, cancelled by suspend and terminate.
 */
public class UploadFuture extends FutureTask<Void> {

    /**
     * Cancelling with interrupt true interrupts the thread running it. The upload steps check for
     * that between chunks.
     */
    public UploadFuture(Callable<Void> callable) {
        super(callable);
    }
}
