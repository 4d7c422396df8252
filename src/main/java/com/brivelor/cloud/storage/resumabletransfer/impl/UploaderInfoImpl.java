/*
 * Holds a fixed snapshot of one upload's progress, set once by the constructor and read through
 * the KiiRTransferInfo getters. The modified time and source path have no getter here and show
 * only in toString().
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

/**
 * An upload's progress, with the source file it reads.
 */
public class UploaderInfoImpl implements KiiRTransferInfo {

    private final KiiRTransferStatus status;
    private final long completed;
    private final long total;
    private final long fileModified;
    private final String sourceFilePath;

    /**
     * Stores the values as given, with no check that completed lies between 0 and total.
     */
    public UploaderInfoImpl(KiiRTransferStatus status, long completed, long total,
            long fileModified, String sourceFilePath) {
        this.status = status;
        this.completed = completed;
        this.total = total;
        this.fileModified = fileModified;
        this.sourceFilePath = sourceFilePath;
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
        // With completed 16384 and total 65536 the text reads "upload <status> 16384/65536 bytes
        // of <path> (modified <time>)".
        return "upload " + status + " " + completed + "/" + total + " bytes of " + sourceFilePath
                + " (modified " + fileModified + ")";
    }
}
