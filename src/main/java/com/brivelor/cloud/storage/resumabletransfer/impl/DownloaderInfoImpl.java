/*
 * An immutable value object for a download's progress. KiiRTransferInfo exposes only the status,
 * completed and total fields; the destination path, the last-modified time and the ETag show up
 * only in toString.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

/**
 * A download's progress, with the file it writes and the ETag of the body it reads.
 */
public class DownloaderInfoImpl implements KiiRTransferInfo {

    private final KiiRTransferStatus status;
    private final long completed;
    private final long total;
    private final String destFilePath;
    private final long lastModified;
    private final String etag;

    public DownloaderInfoImpl(KiiRTransferStatus status, long completed, long total,
            String destFilePath, long lastModified, String etag) {
        this.status = status;
        this.completed = completed;
        this.total = total;
        this.destFilePath = destFilePath;
        this.lastModified = lastModified;
        this.etag = etag;
    }

    @Override
    public KiiRTransferStatus getStatus() {
        return status;
    }

    @Override
    public long getCompletedSizeInBytes() {
        return completed;
    }

    @Override
    public long getTotalSizeInBytes() {
        return total;
    }

    @Override
    public String toString() {
        // For example, status ONGOING, 16384 of 40000 bytes, into /data/a.bin, modified 0, ETag
        // "x1" prints "download ONGOING 16384/40000 bytes into /data/a.bin (modified 0, etag x1)".
        return "download " + status + " " + completed + "/" + total + " bytes into "
                + destFilePath + " (modified " + lastModified + ", etag " + etag + ")";
    }
}
