package com.brivelor.cloud.storage.exception.app;

/**
 * Any refusal whose status has no exception of its own.
 */
public class UndefinedException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * checkStatus uses it for any non-2xx status other than 400, 401, 403, 404 and 409.
     */
    public UndefinedException(int status, String body) {
        super(status, body);
    }
}
