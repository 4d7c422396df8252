package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * The steps of an upload that the states share. Each step hands its failure to the matching
 * abort call of the state that runs it. Once cancelled, by setCancelled() or by an interrupt of
 * the task's thread, a step stops at the next chunk and writes nothing more.
 */
public class UploaderCommonLogic {

    /**
     * Volatile, so a set from another thread is seen by the running step.
     */
    private volatile boolean cancelled;

    public void setCancelled() {
        cancelled = true;
    }

    /**
     * CancellationException is unchecked, so no step declares it.
     */
    private void checkCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Upload cancelled");
        }
    }

    /**
     * Gets a new upload ID, starts again from 0 and saves the entry.
     */
    public void startUpload(KiiUploaderImpl uploader, UPState state) throws TerminatedException {
        try {
            ResumableTransferApi.startUpload(uploader);
            // Checked before the entry is saved, so a cancelled run stores no new upload ID.
            checkCancelled();
            uploader.setCompletedInBytes(0L);
            RTransferInfoStore.getInstance().save(uploader);
        } catch (AppException | IOException | RTransferInfoStore.StoreException
                | IllegalKiiBaseObjectFormatException e) {
            // A failure after a cancel is not handed to the state: the cancel wins.
            checkCancelled();
            state.abortGettingUploadId(uploader, e);
        }
    }

    /**
     * Sends the chunks until the whole file is uploaded, saving the progress after each.
     */
    public void chunkUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        try {
            // A zero-byte file sends no chunk. Each upload call gives the bytes completed so far,
            // which must grow for the loop to end.
            while (uploader.getCompletedInBytes() < uploader.getTotalInBytes()) {
                checkCancelled();
                long completed = ResumableTransferApi.upload(uploader);
                // Checked after the request, so the progress of a cancelled run is not saved.
                checkCancelled();
                uploader.setCompletedInBytes(completed);
                RTransferInfoStore.getInstance().save(uploader);
            }
        } catch (AppException | IOException | RTransferInfoStore.StoreException e) {
            // A failure after a cancel is not handed to the state.
            checkCancelled();
            state.abortChunkUploading(uploader, e);
        }
    }

    /**
     * Commits the uploaded chunks as the holder's body, then removes the entry.
     */
    public void commitUpload(KiiUploaderImpl uploader, UPState state)
            throws TerminatedException, SuspendedException {
        try {
            checkCancelled();
            // The entry is removed only after the commit succeeds. A failed commit leaves it for
            // the state to handle.
            ResumableTransferApi.commit(uploader);
            RTransferInfoStore.getInstance().remove(uploader);
        } catch (AppException | IOException | RTransferInfoStore.StoreException e) {
            checkCancelled();
            state.abortCommit(uploader, e);
        }
    }

    /**
     * Whether the file is still the one the upload was started with: the hash the server keeps
     * for the upload equals the file's hash now.
     */
    public boolean resumable(KiiUploaderImpl uploader, UPState state)
            throws TerminatedException, SuspendedException {
        try {
            // On a hash mismatch this gives false without calling the state. StoreException is not
            // caught here.
            String serverHash = ResumableTransferApi.getHash(uploader);
            return uploader.getHashGenerator().getHash(uploader.getSourceFile())
                    .equals(serverHash);
        } catch (AppException | IOException e) {
            checkCancelled();
            state.abortResumableCheck(uploader, e);
            return false;
        }
    }

    /**
     * I/O failures, such as a lost connection, can be resumed later; server refusals, bad
     * responses and store failures can not.
     */
    public static boolean isRecoverble(Throwable cause) {
        // Only IOException and its subclasses count as recoverable.
        return cause instanceof IOException;
    }
}
