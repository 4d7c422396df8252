/*
 * KiiCloudEngine.checkStatus throws this for status 400, with "HTTP 400: " and the body as its
 * message.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * HTTP 400 from the server.
 */
public class BadRequestException extends AppException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(int status, String body) {
        super(status, body);
    }
}
