/*
 * Represents an uploader with nothing running: transfer starts a fresh upload, while suspend and
 * terminate refuse with NoEntryException. transfer marks the uploader as ongoing, runs a task on
 * the uploader's executor, and waits for it. That task creates the holder if needed, then starts
 * the upload, sends the chunks and commits. Each common-logic step is given this object, and its
 * abort methods choose between suspending with the stored entry kept and terminating with the
 * entry removed.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class UPNoEntry implements UPState {
    public static final String TAG = "NoEntry";

    @Override
    public void transfer(KiiUploaderImpl uploader) throws TerminatedException, SuspendedException, AlreadyStartedException {
        final UploaderCommonLogic cl = new UploaderCommonLogic();
        // The state is switched before the task is submitted. A second transfer call meanwhile
        // hits UPOnGoing's AlreadyStartedException, and suspend or terminate go through UPOnGoing,
        // which cancels this task.
        uploader.setState(new UPOnGoing());

        UploadFuture ufNew = new UploadFuture(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The order matters: the holder's real URI must be set on the uploader before
                // startUpload builds its request path from it.
                saveHolderIfNotExist(uploader);
                cl.startUpload(uploader, UPNoEntry.this);
                cl.chunkUpload(uploader, UPNoEntry.this);
                cl.commitUpload(uploader, UPNoEntry.this);
                return null;
            }
        });

        try {
            uploader.getUploadFutureExecutor().executeFuture(ufNew);
            // get blocks until the task ends, is cancelled, or this thread is interrupted.
            ufNew.get();
            // After a successful commit the uploader goes back to the no-entry state, so a later
            // transfer starts a new upload.
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // An interrupted caller suspends the transfer: the task is cancelled and waited for,
            // as suspend() does, so that it writes nothing more.
            try {
                uploader.getUploadFutureExecutor().cancelFuture();
            } catch (UploadFutureExecutor.AlreadyDoneException e1) {
                // The task has already ended.
            }
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer suspended", e);
        } catch (ExecutionException e) {
            // TerminatedException and SuspendedException thrown inside the task, by
            // saveHolderIfNotExist or the abort callbacks, are rethrown unchanged. Anything else
            // is wrapped unchecked, and this catch sets no state.
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            } else {
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // The cancellation is recorded on the logic object the task was using before the new
            // state is chosen.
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

    /**
     * Makes sure the holder exists in the cloud, creating it when it is missing. Then registers
     * its URI with KiiUploaderFactory and UploaderSemaphore and sets it on the uploader, and both
     * branches do the same three calls. Any failure sets the no-entry state and becomes a
     * TerminatedException, so a holder problem ends the transfer instead of suspending it.
     */
    private void saveHolderIfNotExist(KiiUploaderImpl uploader) throws TerminatedException {
        FileHolderImpl holderImpl = uploader.getFileHolderImpl();
        try {
            if (!holderImpl.holderExists()) {
                try {
                    // HolderImpl does not exist in cloud, create.
                    holderImpl.saveHolder();
                    Uri realUri = holderImpl.getHolderUri();
                    KiiUploaderFactory.onRealUriGenerated(uploader, realUri);
                    UploaderSemaphore.onRealUriGenerated(uploader, realUri);
                    uploader.setHolderUri(realUri);
                } catch (AppException e) {
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("Failed to create file holder.", e);
                } catch (IOException e) {
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("Failed to create file holder.", e);
                }
            } else {
                // HolderImpl exist in cloud
                Uri realUri = holderImpl.getHolderUri();
                KiiUploaderFactory.onRealUriGenerated(uploader, realUri);
                UploaderSemaphore.onRealUriGenerated(uploader, realUri);
                uploader.setHolderUri(realUri);
            }
        } catch (InvalidHolderException e) {
            uploader.setState(new UPNoEntry());
            throw new TerminatedException("Destinated holoder does not exists in cloud", e);
        }
    }

    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        // Nothing is running in this state, so suspend and terminate only call cancelDone and then
        // report NoEntryException.
        uploader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    @Override
    public void terminate(KiiUploaderImpl uploader) throws NoEntryException {
        uploader.cancelDone();
        throw new NoEntryException("No entry.");
    }

    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader,
            Throwable cause) throws TerminatedException {
        // A failure while getting the upload ID always terminates, without the recoverability
        // check that the later steps make.
        uploader.setState(new UPNoEntry());
        throw new TerminatedException(cause);
    }

    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        // A recoverable failure keeps the stored entry and moves to UPSuspended, so a later
        // transfer can resume. Any other failure removes the entry and terminates, falling back to
        // suspended if the removal fails.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        } else {
            try {
                RTransferInfoStore.getInstance().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (RTransferInfoStore.StoreException e) {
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
                RTransferInfoStore.getInstance().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(cause);
            } catch (RTransferInfoStore.StoreException e) {
                uploader.setState(new UPSuspended());
                throw new SuspendedException(cause);
            }
        }
    }

    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException, SuspendedException {
        // This state's task never runs the resumable check, so this callback is not expected here.
        throw new IllegalStateException("Unexpected state.");
    }

}
