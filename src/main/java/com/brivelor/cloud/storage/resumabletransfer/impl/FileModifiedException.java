package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * The holder's body on the server is no longer the version a download started with.
 */
public class FileModifiedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileModifiedException(String message) {
        super(message);
    }
}
