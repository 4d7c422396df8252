package com.brivelor.cloud.storage.engine;

/**
 * What a successful request returned: the body text and the ETag and Content-Length headers.
 */
public class ApiResponse {

    /**
     * eTag and contentLength are null when the header is absent; a chunk download leaves body
     * empty.
     */
    public final String body;
    public final String eTag;
    public final String contentLength;

    public ApiResponse(String body, String eTag, String contentLength) {
        this.body = body;
        this.eTag = eTag;
        this.contentLength = contentLength;
    }
}
