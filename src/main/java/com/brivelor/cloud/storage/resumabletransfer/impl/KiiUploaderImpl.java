/*
 * A state object carries out each call: transfer, suspend and terminate all pass through state,
 * which the states replace via setState. The constructor picks UPSuspended when the store holds an
 * entry for this uploader and UPNoEntry otherwise. transfer first takes UploaderSemaphore for this
 * uploader. suspend and terminate record the kind of cancel, create a fresh latch, hand off to the
 * state, and then block until cancelDone counts that latch down. The latch is therefore a
 * contract: whatever handles a cancel must call cancelDone, or the caller waits forever.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads a file as a holder's body. Its calls go through its current state; it starts suspended
 * when the store holds its entry, else with no entry.
 */
public class KiiUploaderImpl implements KiiUploader {

    /**
     * 16 * 1024 = 16384 bytes, handed out through getChunkSize.
     */
    private static final int CHUNK_SIZE = 16 * 1024;

    private final Context context;
    private final FileHolderImpl fileHolderImpl;
    private final File sourceFile;
    private final Uri initiatorUri;
    /**
     * There is one hash generator and one executor per uploader, and the states reach them through
     * the getters below.
     */
    private final HashGenerator hashGenerator = new HashGenerator();
    private final UploadFutureExecutor uploadFutureExecutor = new UploadFutureExecutor();
    /**
     * This is null while the holder has not been saved, and it is replaced through setHolderUri
     * once the holder has a URI.
     */
    private volatile Uri holderUri;
    private volatile long completedInBytes;
    private volatile String uploadId;
    private volatile UPState state;
    private volatile boolean cancelledByTermination;
    /**
     * A new latch replaces this one on each suspend or terminate, and cancelDone releases
     * whichever latch is current.
     */
    private volatile CountDownLatch cancelLatch;

    KiiUploaderImpl(Context context, FileHolderImpl holder, File sourceFile)
            throws RTransferInfoStore.StoreException {
        this.context = context;
        this.fileHolderImpl = holder;
        this.sourceFile = sourceFile;
        this.holderUri = holder.getHolderUri();
        this.initiatorUri = KiiUser.getCurrentUser().toUri();
        // A StoreException from this lookup escapes the constructor, so no uploader is made when
        // the store cannot be read.
        this.state = RTransferInfoStore.getInstance().isStored(this) ? new UPSuspended()
                : new UPNoEntry();
    }

    @Override
    public void transfer() throws AlreadyStartedException, SuspendedException,
            TerminatedException {
        // A false return means the semaphore refused this uploader, and nothing else is attempted.
        if (!UploaderSemaphore.acquire(this)) {
            throw new AlreadyStartedException("An upload into this holder has already started.");
        }
        try {
            state.transfer(this);
        } finally {
            UploaderSemaphore.release(this);
        }
    }

    @Override
    public void suspend() throws NoEntryException {
        // The latch exists before the state acts, so a cancelDone that happens inside
        // state.suspend still releases it. If the state throws NoEntryException, the wait is
        // skipped.
        CountDownLatch latch = startCancel(false);
        state.suspend(this);
        awaitCancel(latch);
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        CountDownLatch latch = startCancel(true);
        state.terminate(this);
        awaitCancel(latch);
    }

    @Override
    public KiiRTransferInfo getInfo() throws StateStoreAccessException {
        try {
            return RTransferInfoStore.getInstance().findByUploader(this);
        } catch (RTransferInfoStore.StoreException e) {
            throw new StateStoreAccessException(e.getMessage());
        }
    }

    private CountDownLatch startCancel(boolean termination) {
        // The cancel kind is written before the latch, so the transfer side reads it through
        // cancelledByTermination().
        cancelledByTermination = termination;
        cancelLatch = new CountDownLatch(1);
        return cancelLatch;
    }

    private void awaitCancel(CountDownLatch latch) {
        try {
            // On interrupt the call returns at once with the flag restored, even if the transfer
            // has not settled.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases a suspend or terminate call that waits for the transfer to settle.
     */
    void cancelDone() {
        // Copying to a local keeps a concurrent startCancel from swapping the latch between the
        // null check and countDown; it is null until the first suspend or terminate.
        CountDownLatch latch = cancelLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    boolean cancelledByTermination() {
        return cancelledByTermination;
    }

    boolean doingTransfer() {
        // This is true only while the state is UPOnGoing.
        return state instanceof UPOnGoing;
    }

    void setState(UPState state) {
        this.state = state;
    }

    Context getContext() {
        return context;
    }

    FileHolderImpl getFileHolderImpl() {
        return fileHolderImpl;
    }

    Uri getHolderUri() {
        return holderUri;
    }

    void setHolderUri(Uri holderUri) {
        this.holderUri = holderUri;
    }

    File getSourceFile() {
        return sourceFile;
    }

    long getTotalInBytes() {
        // The total is the file's current length, so it changes if the file changes.
        return sourceFile.length();
    }

    long getCompletedInBytes() {
        return completedInBytes;
    }

    void setCompletedInBytes(long completedInBytes) {
        this.completedInBytes = completedInBytes;
    }

    int getChunkSize() {
        return CHUNK_SIZE;
    }

    String getUploadId() {
        return uploadId;
    }

    void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    Uri getInitiatorUri() {
        return initiatorUri;
    }

    HashGenerator getHashGenerator() {
        return hashGenerator;
    }

    UploadFutureExecutor getUploadFutureExecutor() {
        return uploadFutureExecutor;
    }
}
