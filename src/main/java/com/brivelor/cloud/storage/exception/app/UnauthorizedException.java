/*
 * KiiCloudEngine.checkStatus throws this for status 401, with "HTTP 401: " and the body as its
 * message.
 */
package com.brivelor.cloud.storage.exception.app;

/**
 * HTTP 401 from the server.
 */
public class UnauthorizedException extends AppException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(int status, String body) {
        super(status, body);
    }
}
