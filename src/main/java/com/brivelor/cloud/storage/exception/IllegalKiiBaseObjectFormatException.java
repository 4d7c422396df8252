package com.brivelor.cloud.storage.exception;

/**
 * A server reply that does not have the form an object of the SDK needs.
 */
public class IllegalKiiBaseObjectFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers such as saveHolder need not declare it.
     */
    public IllegalKiiBaseObjectFormatException(String message) {
        super(message);
    }
}
