/*
 * KiiCloudEngine.checkStatus throws this for status 403, with "HTTP 403: " and the body as its
 * message.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * HTTP 403 from the server.
 */
public class ForbiddenException extends AppException {

    private static final long serialVersionUID = 1L;

    public ForbiddenException(int status, String body) {
        super(status, body);
    }
}
