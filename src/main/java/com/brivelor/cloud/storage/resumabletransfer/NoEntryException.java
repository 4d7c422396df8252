package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when there is no transfer to suspend or terminate.
 */
public class NoEntryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The downloader's suspend() throws it whenever no transfer() runs, even if an entry is
     * stored.
     */
    public NoEntryException(String message) {
        super(message);
    }
}
