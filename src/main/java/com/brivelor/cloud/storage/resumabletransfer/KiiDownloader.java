package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Downloads the body of a holder into a local file, in chunks that survive suspension and restarts.
 */
public interface KiiDownloader {

    /**
     * Runs the download, or resumes a suspended one, and blocks until it is done.
     */
    void transfer() throws AlreadyStartedException, SuspendedException, TerminatedException;

    /**
     * Stops a running download and keeps its entry for a later transfer().
     */
    void suspend() throws NoEntryException;

    /**
     * Stops a running or suspended download and removes its entry.
     */
    void terminate() throws NoEntryException, StateStoreAccessException;

    /**
     * In KiiDownloaderImpl this reads the stored entry, so it shows the last chunk saved, not
     * bytes in flight.
     */
    KiiRTransferInfo getInfo() throws StateStoreAccessException;
}
