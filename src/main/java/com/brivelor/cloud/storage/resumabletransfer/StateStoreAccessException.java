package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when the store of transfer states can not be read or changed.
 */
public class StateStoreAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the store error's message is kept, not its cause.
     */
    public StateStoreAccessException(String message) {
        super(message);
    }
}
