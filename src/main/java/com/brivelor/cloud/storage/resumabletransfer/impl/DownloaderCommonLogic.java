package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * What one download run and its chunk requests share: whether it was cancelled, so that a chunk
 * stops reading and the run stops before the next chunk.
 */
public class DownloaderCommonLogic {

    /**
     * Volatile because a suspending thread sets it while the downloading thread reads it.
     */
    private volatile boolean cancelled;

    public boolean cancelled() {
        return cancelled;
    }

    /**
     * One-way: a cancelled logic is never reset, and each run makes a new one.
     */
    public void setCancelled() {
        cancelled = true;
    }
}
