package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown by transfer() when the transfer stopped for good and its entry was removed.
 */
public class TerminatedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TerminatedException(String message) {
        super(message);
    }

    public TerminatedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * KiiDownloaderImpl wraps server refusals and a changed body this way, after removing the
     * entry.
     */
    public TerminatedException(Throwable cause) {
        super(cause);
    }
}
