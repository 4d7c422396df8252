package com.brivelor.cloud.storage.exception.app;

/**
 * The server refused a request. The message carries the HTTP status and the response body.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the message keeps the status and the body, for example "HTTP 404: ...".
     */
    public AppException(int status, String body) {
        super("HTTP " + status + ": " + body);
    }
}
