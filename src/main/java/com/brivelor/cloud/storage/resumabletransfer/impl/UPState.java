package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * A state of an uploader: no entry, on-going or suspended. The uploader hands its calls to its
 * current state, and the upload steps hand their failures to the state that started them.
 */
public interface UPState {

    /**
     * Starts or resumes the upload, as the current state allows.
     */
    void transfer(KiiUploaderImpl uploader)
            throws TerminatedException, SuspendedException, AlreadyStartedException;

    /**
     * NoEntryException: the state has no stored upload to act on.
     */
    void suspend(KiiUploaderImpl uploader) throws NoEntryException;

    void terminate(KiiUploaderImpl uploader) throws NoEntryException, StateStoreAccessException;

    /**
     * A failure to get an upload ID can only terminate. This call declares no SuspendedException.
     */
    void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException;

    void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException;

    void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException;

    /**
     * Handed only failed requests. A hash mismatch is not handed here.
     */
    void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException;
}
