/*
 * Builds and sends the HTTP requests for chunked, resumable transfer of a file body to and from
 * the cloud, as static helpers that read and update the uploader or downloader passed in. An
 * upload calls startUpload once to get an upload ID, then upload once per chunk, then commit. Each
 * upload call returns the byte offset reached after its chunk, and getHash reads the server's ETag
 * for an upload in progress. A download calls download per chunk with a Range header, while
 * getBodyEtag and getBodyLengthInBytes read the body's ETag and size with HEAD requests. Every
 * request carries the bearer token and the app ID and key headers.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumableTransferApi {

    private static final String TAG = "ResumableTransferApi";

    static void startUpload(KiiUploaderImpl uploader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {
        // POST /{:ufe_url}/body/uploads
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        HttpPost request = new HttpPost(
                Utils.path(ufeUri, "body", "uploads"));

        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        request.setHeader("Content-Type",
                "application/vnd.kii.StartObjectBodyUploadrequest+json");

        JSONObject hash = new JSONObject();

        // The hash covers the whole source file, not one chunk. upload sends a hash of the same
        // file again as if-match on every chunk.
        String shash = uploader.getHashGenerator().getHash(uploader.getSourceFile());
        try {
            hash.put("clientHash", shash);
        } catch (JSONException e) {
            // Putting a string value under a fixed key is not expected to fail, so a JSONException
            // here is turned into an unchecked error.
            throw new RuntimeException("Unexpected error", e);
        }
        Log.v(TAG, "request body: " + hash.toString());

        // The JSON body is encoded as UTF-8.
        StringEntity entity = new StringEntity(hash.toString(), "UTF8");
        entity.setContentType("application/json");

        request.setEntity(entity);

        ApiResponse res = KiiCloudEngine.httpRequest(request);

        try {
            // A body that is not JSON, or that has no uploadID field, surfaces as
            // IllegalKiiBaseObjectFormatException, and setUploadId is never called.
            JSONObject jo = new JSONObject(res.body);
            String uploadId = jo.getString("uploadID");
            uploader.setUploadId(uploadId);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Sends one chunk starting at the uploader's completed offset and returns the offset after it.
     * The chunk is first staged in a private temp file, so the PUT sends exactly that chunk's
     * bytes. Worked case: with completed 10000, chunkSize 5000 and a 12000-byte file, readTotal is
     * 2000, Content-Range is bytes=10000-11999/12000, and 12000 is returned.
     */
    static long upload(KiiUploaderImpl uploader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {

        long completedInBytes = uploader.getCompletedInBytes();
        long totalInBytes = uploader.getTotalInBytes();

        Log.v(TAG, "completedBytes:" + completedInBytes + " total:"
                + totalInBytes);

        File file = uploader.getSourceFile();
        // The existence check comes before any stream is opened, so a missing source gives
        // FileNotFoundException before a temp file is created.
        if (!file.exists()) {
            throw new FileNotFoundException("source file does not exist");
        }
        // The MIME type of the source file is used both as the Content-Type header and as the
        // entity type of the chunk.
        String mimeType = MimeUtil.getInfoByFile(file);
        int chunkSize = uploader.getChunkSize();

        // Copy the next chunk into a temp file in the app's files dir
        BufferedInputStream bif = null;
        // The name carries the current time and the thread, so that back-to-back chunks and uploads
        // running at once get different temp files. The file is deleted in finally whether or not
        // the request succeeds.
        String tempFilename="temp" + System.currentTimeMillis() + "_"
                + Thread.currentThread().getId();
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = uploader.getContext().openFileOutput(tempFilename, Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            bif = new BufferedInputStream(new FileInputStream(file));
            // skip is called to move past the bytes already sent, so that reading starts at
            // completedInBytes.
            bif.skip(completedInBytes);
            byte[] buffer = new byte[8192];
            int readlen;
            int readTotal = 0;
            // Copies 8 KB blocks until chunkSize bytes are copied or the file ends. With chunkSize
            // 10000, if both reads return 8192, the first block is written whole. The second block
            // brings readTotal to 16384, so only 8192 - 6384 = 1808 of its bytes are written and
            // readTotal is clamped to 10000.
            while (readTotal < chunkSize) {
                readlen = bif.read(buffer);
                if (readlen < 0) {
                    break;
                }
                readTotal += readlen;
                Log.v(TAG, "readlen: " + readlen);
                // Check read bytes.
                if (readTotal >= chunkSize) {
                    bos.write(buffer, 0, readlen - (readTotal - chunkSize));
                    readTotal = chunkSize;
                } else {
                    bos.write(buffer, 0, readlen);
                }
            }

            // Flushing puts every buffered byte into the temp file before the FileEntity below
            // reads that file by name.
            bos.flush();
            Log.v(TAG, "read total :" + readTotal);
            // Nothing is read when completedInBytes is at or past the end of the file, or when
            // chunkSize is zero. Either case is reported as an IOException instead of sending an
            // empty range.
            if (readTotal <= 0) {
                throw new IOException("Can not read content.");
            }

            // PUT /{:ufe_url}/body/uploads/{upload-id}/data
            String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();

            HttpPut request = new HttpPut(Utils.path(ufeUri, "body", "uploads",
                    uploader.getUploadId(), "data"));

            KiiCloudEngine.setAuthBearer(request);
            request.setHeader("X-Kii-AppID", Kii.getAppId());
            request.setHeader("X-Kii-AppKey", Kii.getAppKey());
            request.setHeader("Content-Type", mimeType);
            // The header has the form bytes=start-end/total, and the end is inclusive (see
            // getContentRange).
            request.setHeader(
                    "Content-Range",
                    getContentRange(completedInBytes, totalInBytes,
                            readTotal));

            // The hash is computed again over the whole source file for each chunk.
            String hash = uploader.getHashGenerator().getHash(
                    uploader.getSourceFile());

            request.setHeader("if-match", hash);

            // openFileOutput writes into getFilesDir(), so this File names the same temp file that
            // was just filled.
            FileEntity entity = new FileEntity(new File(uploader.getContext().getFilesDir(),tempFilename), mimeType);
            entity.setContentType(mimeType);

            request.setEntity(entity);

            // The response is not read. The returned offset is computed locally from readTotal.
            KiiCloudEngine.httpRequest(request);
            return completedInBytes + readTotal;
        } finally {
            // Errors while closing are ignored so that the temp file deletion below still runs.
            try {
                if (bif != null) {
                    bif.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
            uploader.getContext().deleteFile(tempFilename);
        }
    }

    /**
     * Sends a bodyless POST that marks the upload as committed. The response is not read. In
     * UPNoEntry this runs after chunkUpload.
     */
    static void commit(KiiUploaderImpl uploader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {
        // POST /{:ufe_url}/body/uploads/{upload-id}/status/committed
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        HttpPost request = new HttpPost(Utils.path(ufeUri, "body", "uploads",
                uploader.getUploadId(), "status", "committed"));

        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.httpRequest(request);
    }

    /**
     * Get etag of the body when resuming upload.
     *
     * @return etag
     */
    static String getHash(KiiUploaderImpl uploader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {

        // The HEAD request targets the upload resource, not the body, so the upload ID must
        // already be set on the uploader.
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        HttpHead request = new HttpHead(Utils.path(ufeUri, "body", "uploads",
                uploader.getUploadId()));

        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());

        ApiResponse res = KiiCloudEngine.httpRequest(request);
        return res.eTag;
    }

    /**
     * The end offset is inclusive: completed 10000 with 5000 bytes read and a total of 15000 gives
     * bytes=10000-14999/15000.
     */
    private static String getContentRange(long completedInBytes,
            long totalInBytes, int readInBytes) {
        return "bytes=" + completedInBytes + "-"
                + (readInBytes + completedInBytes - 1) + "/" + totalInBytes;
    }

    /**
     * This uses the same inclusive end as getContentRange but has no total: completed 0 with 4096
     * bytes gives bytes=0-4095.
     */
    private static String getDownloadRange(long completedInBytes,
            int readInBytes) {
        return "bytes=" + completedInBytes + "-"
                + (readInBytes + completedInBytes - 1);
    }

    /**
     * Download transfer
     *
     * @param downloader
     *            downloader
     * @param logic
     *            downloader common logic
     * @return downloaded byte count
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     * @throws IOException
     * @throws FileModifiedException
     */
    static long download(KiiDownloaderImpl downloader, DownloaderCommonLogic logic)
            throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException,
            FileModifiedException {

        long completedInBytes = downloader.getCompletedInBytes();
        long totalInBytes = downloader.getTotalInBytes();
        int chunkSize = downloader.getChunkSize();

        // The request size is the remaining bytes, capped at chunkSize, so the int cast below only
        // sees values no larger than chunkSize. With total 25000, completed 20000 and chunkSize
        // 10000, 5000 bytes are requested as bytes=20000-24999.
        long remain = totalInBytes - completedInBytes;
        if (remain >= chunkSize) {
            remain = chunkSize;
        }
        int bytesToReceive = (int) remain;

        Log.v(TAG, "bytesToReceive: " + bytesToReceive);

        // GET /{:ufe_url}/body
        String ufeUri = Utils.getUFEUri(downloader.getHolderUri()).toString();

        HttpGet request = new HttpGet(Utils.path(ufeUri, "body"));

        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());

        // Under HTTP, If-Match asks the server to answer only while the body's ETag equals the one
        // saved from an earlier chunk. When the downloader holds no ETag, no condition is sent.
        if (downloader.getEtag() != null) {
            request.setHeader("If-Match", downloader.getEtag());
        }

        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("Range", getDownloadRange(completedInBytes,
                bytesToReceive));

        ApiResponse response = KiiCloudEngine.downloadFileByChunkRequest(
                downloader.getDestFile().getAbsolutePath(), request, completedInBytes, logic);

        // The ETag is saved only when the logic was not cancelled, so a cancelled chunk does not
        // replace the ETag that later requests are matched against.
        if (!logic.cancelled()) {
            downloader.setEtag(response.eTag);
        }

        // The returned offset assumes the whole requested range arrived: 20000 + 5000 gives 25000,
        // whatever the engine actually wrote.
        return bytesToReceive + completedInBytes;
    }

    /**
     * Get ETag of body
     *
     * @return etag of body
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     * @throws IOException
     */
    static String getBodyEtag(KiiDownloaderImpl downloader)
            throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        String ufeUri = Utils.getUFEUri(downloader.getHolderUri()).toString();

        // This HEAD request targets the stored body itself, so the ETag is the body's and not that
        // of an upload, unlike getHash.
        HttpHead request = new HttpHead(Utils.path(ufeUri, "body"));

        KiiCloudEngine.setAuthBearer(request);

        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());

        ApiResponse res = KiiCloudEngine.httpRequest(request);

        return res.eTag;
    }

    /**
     * Get the length of the body on the server in bytes.
     *
     * @return body length in bytes
     * @throws IOException
     * @throws BadRequestException
     * @throws UnauthorizedException
     * @throws ForbiddenException
     * @throws ConflictException
     * @throws NotFoundException
     * @throws UndefinedException
     */
    static long getBodyLengthInBytes(KiiDownloaderImpl downloader)
            throws IOException,
            BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {

        String ufeUri = Utils.getUFEUri(downloader.getHolderUri()).toString();

        HttpHead request = new HttpHead(Utils.path(ufeUri, "body"));

        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());

        ApiResponse response = KiiCloudEngine.httpRequest(request);
        // The content length arrives as a string. A missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(response.contentLength);
    }

}
