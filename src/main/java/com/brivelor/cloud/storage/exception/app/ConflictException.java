/*
 * KiiCloudEngine.checkStatus throws this for status 409, with "HTTP 409: " and the body as its
 * message.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * HTTP 409 from the server.
 */
public class ConflictException extends AppException {

    private static final long serialVersionUID = 1L;

    public ConflictException(int status, String body) {
        super(status, body);
    }
}
