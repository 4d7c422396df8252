/*
 * Represents an uploader whose transfer stopped with its stored entry kept: transfer resumes it,
 * terminate deletes the entry, and suspend does nothing further. Resuming marks the uploader as
 * ongoing and runs a task while the calling thread waits for it. The task checks whether the
 * upload can continue, then sends the remaining chunks and commits. The abort methods receive this
 * object from the common logic. They suspend on recoverable failures, and otherwise remove the
 * entry and terminate, staying suspended if the removal fails.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class UPSuspended implements UPState {

    @Override
    public void transfer(final KiiUploaderImpl uploader) throws SuspendedException,
            TerminatedException, AlreadyStartedException {
        // The state switches before the task is submitted, so concurrent calls route to UPOnGoing,
        // which can cancel this task.
        uploader.setState(new UPOnGoing());
        final UploadFutureExecutor ufm = uploader.getUploadFutureExecutor();

        final UploaderCommonLogic cl = new UploaderCommonLogic();
        UploadFuture newFuture = new UploadFuture(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // If the check fails the entry is removed, and the state is reset to no-entry
                // before the task throws.
                boolean resumable = cl.resumable(uploader, UPSuspended.this);
                if (!resumable) {
                    RTransferInfoStore.getInstance().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("File body has been changed.");
                }
                // Unlike UPNoEntry, no holder save or startUpload call comes before the chunks.
                cl.chunkUpload(uploader, UPSuspended.this);
                cl.commitUpload(uploader, UPSuspended.this);
                return null;
            }
        });

        try {
            ufm.executeFuture(newFuture);
            // get blocks until the task ends, is cancelled, or this thread is interrupted.
            newFuture.get();
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // An interrupted caller suspends the transfer: the task is cancelled and waited for,
            // as suspend() does, so that it writes nothing more.
            try {
                ufm.cancelFuture();
            } catch (UploadFutureExecutor.AlreadyDoneException e1) {
                // The task has already ended.
            }
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            // A TerminatedException from a failed resumable check, or one thrown by an abort
            // callback, is rethrown unchanged. Anything else is wrapped unchecked, and this catch
            // sets no state.
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            } else {
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
			// A terminate request removes the stored entry. If that removal fails, the outcome is
			// a suspension, exactly as in UPNoEntry.
			cl.setCancelled();
			// Cancel caused by suspend api
			if (!uploader.cancelledByTermination()) {
				uploader.setState(new UPSuspended());
				throw new SuspendedException("transfer is suspended");
			}
			// Cancel caused by terminate api
			try {
				RTransferInfoStore.getInstance().remove(uploader);
				uploader.setState(new UPNoEntry());
				throw new TerminatedException("transfer has terminated");
			} catch (RTransferInfoStore.StoreException e1) {
				uploader.setState(new UPSuspended());
				throw new SuspendedException("transfer is suspended");
			}
        } finally {
            // cancelDone runs on every exit from transfer, including each exception path.
            uploader.cancelDone();
        }
    }

    @Override
    public void suspend(KiiUploaderImpl uploader) {
        // No task is running, so suspending again only calls cancelDone and throws nothing, unlike
        // in UPNoEntry.
        uploader.cancelDone();
    }

    @Override
    public void terminate(KiiUploaderImpl uploader) throws StateStoreAccessException {
        try {
            // Nothing is running, so terminate only removes the stored entry. If that fails, the
            // state stays suspended and StateStoreAccessException is raised, and cancelDone runs
            // either way.
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (RTransferInfoStore.StoreException e) {
            throw new StateStoreAccessException("Failed to delete entry in database");
        } finally {
            uploader.cancelDone();
        }
    }

    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader,
            Throwable cause) throws TerminatedException {
        // A resume never gets a new upload ID, so this callback is not expected here.
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        // A recoverable chunk failure keeps the entry and leaves the uploader suspended for
        // another resume attempt.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                // Job Suspended -> Entry deleted
                RTransferInfoStore.getInstance().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (RTransferInfoStore.StoreException e) {
                // Job Suspended -> Suspended
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }

    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        // A commit failure is handled by the same rule as a chunk failure.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                // Job Suspended -> Entry deleted
                RTransferInfoStore.getInstance().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (RTransferInfoStore.StoreException e) {
                // Job Suspended -> Suspended
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }

    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        // A recoverable failure during the resumable check stays suspended. Any other failure
        // drops the entry, just as a negative result from the check does.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                // Job Suspended -> Entry deleted
                RTransferInfoStore.getInstance().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (RTransferInfoStore.StoreException e) {
                // Job Suspended -> Suspended
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }

}
