/*
 * KiiCloudEngine.checkStatus throws this for status 404, with "HTTP 404: " and the body as its
 * message.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * HTTP 404 from the server.
 */
public class NotFoundException extends AppException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(int status, String body) {
        super(status, body);
    }
}
