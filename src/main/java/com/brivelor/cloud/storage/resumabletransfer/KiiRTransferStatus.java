package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Where a resumable transfer stands.
 */
public enum KiiRTransferStatus {
    /** Nothing is stored for the transfer. */
    NOENTRY,
    /** The transfer is running. */
    ONGOING,
    /** The transfer is stored and can be resumed. */
    SUSPENDED
}
