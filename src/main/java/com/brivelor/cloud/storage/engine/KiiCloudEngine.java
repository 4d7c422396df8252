/*
 * Each call builds its own DefaultHttpClient and shuts it down in a finally block, so no
 * connection outlives one request. httpRequest reads the whole reply as UTF-8 text before it
 * judges the status, so every refusal carries the body in its message. downloadFileByChunkRequest
 * instead streams a successful body into a file at a given offset and stops between reads once its
 * logic is cancelled. checkStatus turns 400, 401, 403, 404 and 409 into their own exceptions and
 * any other status outside 200–299 into UndefinedException.
 */
package com.brivelor.cloud.storage.engine;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.impl.DownloaderCommonLogic;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileModifiedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's requests and turns the server's refusals into the app exceptions.
 */
public class KiiCloudEngine {

    /**
     * Adds "Authorization: Bearer TOKEN" for the current user, if there is one.
     */
    public static void setAuthBearer(HttpUriRequest request) {
        // With no current user, or a user without a token, the request goes out with no
        // Authorization header.
        KiiUser user = KiiUser.getCurrentUser();
        if (user != null && user.getAccessToken() != null) {
            request.setHeader("Authorization", "Bearer " + user.getAccessToken());
        }
    }

    public static ApiResponse httpRequest(HttpUriRequest request)
            throws BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // A reply with no entity becomes an empty string, so the body passed on is never null.
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            // The status is checked only after the body is read, so the exception message includes
            // the body; 1xx and 3xx statuses also throw UndefinedException here.
            checkStatus(response.getStatusLine().getStatusCode(), body);
            return toApiResponse(response, body);
        } finally {
            // This also runs when execute or checkStatus throws, so the client's connections are
            // closed on every path.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Writes the response body into the file at path, from offset on. Reading stops early once the
     * logic is cancelled. A 412 means the body changed since the chunks before.
     */
    public static ApiResponse downloadFileByChunkRequest(String path, HttpUriRequest request,
            long offset, DownloaderCommonLogic logic)
            throws BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, IOException,
            FileModifiedException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            // 412 is tested before the general mapping; otherwise checkStatus would report it as
            // UndefinedException instead of FileModifiedException.
            if (status == 412) {
                throw new FileModifiedException("Body has been modified: " + path);
            }
            if (status < 200 || status >= 300) {
                checkStatus(status, entity == null ? "" : EntityUtils.toString(entity, "UTF-8"));
            }
            // Mode "rw" creates a missing file and does not truncate an existing one, so bytes
            // before offset survive and this chunk overwrites from offset on.
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            try {
                file.seek(offset);
                InputStream in = entity.getContent();
                byte[] buffer = new byte[4096];
                int read;
                // Cancellation is checked before each read of up to 4096 bytes, so a cancelled
                // chunk may leave part of its bytes written; this method does not count the bytes
                // written.
                while (!logic.cancelled() && (read = in.read(buffer)) >= 0) {
                    file.write(buffer, 0, read);
                }
            } finally {
                file.close();
            }
            // The content went into the file, so the response carries only the ETag and
            // Content-Length headers.
            return toApiResponse(response, "");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static void checkStatus(int status, String body)
            throws BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // For example, 404 throws NotFoundException, 500 throws UndefinedException, and 204 falls
        // through to the default branch and returns normally.
        switch (status) {
            case 400:
                throw new BadRequestException(status, body);
            case 401:
                throw new UnauthorizedException(status, body);
            case 403:
                throw new ForbiddenException(status, body);
            case 404:
                throw new NotFoundException(status, body);
            case 409:
                throw new ConflictException(status, body);
            default:
                if (status < 200 || status >= 300) {
                    throw new UndefinedException(status, body);
                }
        }
    }

    private static ApiResponse toApiResponse(HttpResponse response, String body) {
        return new ApiResponse(body, header(response, "ETag"), header(response, "Content-Length"));
    }

    private static String header(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        // A missing header gives null, so an ApiResponse can have a null eTag or contentLength.
        return header == null ? null : header.getValue();
    }
}
