/*
 * Represents an uploader whose transfer task is running: a second transfer is refused, and suspend
 * and terminate cancel the task through the uploader's UploadFutureExecutor. The tasks are started
 * by UPNoEntry and UPSuspended, and they give those states, not this one, to the common logic as
 * the callback target. Every abort method here therefore throws IllegalStateException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public class UPOnGoing implements UPState {

    @Override
    public void transfer(KiiUploaderImpl uploader)
            throws AlreadyStartedException {
        throw new AlreadyStartedException("Transfer has already started.");
    }

    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        UploadFutureExecutor ufm = uploader.getUploadFutureExecutor();
        try {
            ufm.cancelFuture();
            // The state becomes suspended only after the cancel succeeds. The waiting transfer
            // call also receives the cancellation, and since it was not a termination it sets the
            // suspended state as well.
            uploader.setState(new UPSuspended());
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            // AlreadyDone means the task finished first. The state is left to the transfer call
            // that ran it, and here only cancelDone runs before NoEntryException is raised.
            uploader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    @Override
    public void terminate(KiiUploaderImpl uploader) throws NoEntryException, StateStoreAccessException {
        UploadFutureExecutor ufm = uploader.getUploadFutureExecutor();
        try {
            ufm.cancelFuture();
            // The task is cancelled before the stored entry is removed. If the removal fails, the
            // uploader is left suspended, so it can still be resumed or terminated later.
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (RTransferInfoStore.StoreException e) {
            uploader.setState(new UPSuspended());
            throw new StateStoreAccessException("Failed to change status on database");
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            uploader.cancelDone();
            throw new NoEntryException("Already done");
        }
    }

    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader,
            Throwable cause) throws TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }

}
