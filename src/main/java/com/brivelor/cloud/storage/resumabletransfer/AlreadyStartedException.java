package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a transfer is asked to start while it, or another upload into the same holder, runs.
 */
public class AlreadyStartedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown before any work begins, so no stored entry or file is touched.
     */
    public AlreadyStartedException(String message) {
        super(message);
    }
}
