package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown for a holder that can not take part in a transfer, such as one that was never saved.
 */
public class InvalidHolderException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * KiiDownloaderFactory throws it for a holder that has no URI yet.
     */
    public InvalidHolderException(String message) {
        super(message);
    }
}
