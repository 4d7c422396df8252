package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown by transfer() when the transfer stopped and its entry was kept, so that it can be resumed.
 */
public class SuspendedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SuspendedException(String message) {
        super(message);
    }

    public SuspendedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * KiiDownloaderImpl wraps I/O and store failures this way and leaves the entry stored for
     * resuming.
     */
    public SuspendedException(Throwable cause) {
        super(cause);
    }
}
