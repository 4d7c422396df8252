package com.brivelor.cloud.storage.resumabletransfer;

/**
 * A snapshot of a resumable transfer's progress.
 */
public interface KiiRTransferInfo {

    /**
     * A snapshot: the values do not follow the transfer once it is taken.
     */
    KiiRTransferStatus getStatus();

    long getCompletedSizeInBytes();

    long getTotalSizeInBytes();
}
