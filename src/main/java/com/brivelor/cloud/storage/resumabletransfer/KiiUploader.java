package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Uploads a local file as the body of a holder, in chunks that survive suspension and restarts.
 */
public interface KiiUploader {

    /**
     * Runs the upload, or resumes a suspended one, and blocks until it is done.
     */
    void transfer() throws AlreadyStartedException, SuspendedException, TerminatedException;

    /**
     * Stops a running upload and keeps its entry for a later transfer().
     */
    void suspend() throws NoEntryException;

    /**
     * Stops a running or suspended upload and removes its entry.
     */
    void terminate() throws NoEntryException, StateStoreAccessException;

    /**
     * Read from the state store, so another thread can ask while transfer() blocks.
     */
    KiiRTransferInfo getInfo() throws StateStoreAccessException;
}
