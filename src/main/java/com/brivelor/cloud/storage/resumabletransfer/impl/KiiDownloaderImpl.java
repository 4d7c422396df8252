/*
 * transfer runs on the caller's thread. It fetches the body's ETag, either resumes a stored entry
 * or starts over with an empty file, records the body length, saves the entry, then downloads
 * chunk by chunk and updates the store after each one. It removes the entry when done. suspend and
 * terminate, called from other threads, cancel the DownloaderCommonLogic of the current run and
 * then block in cancel() until transfer's finally block clears logic and calls notifyAll. Progress
 * and the ETag live in this object's fields, and the store decides whether a run resumes.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a holder's body into a file, chunk by chunk. A stored entry is resumed when the body
 * on the server is still the version it started with.
 */
public class KiiDownloaderImpl implements KiiDownloader {

    /**
     * 16 * 1024 = 16384 bytes, handed out through getChunkSize.
     */
    private static final int CHUNK_SIZE = 16 * 1024;

    private final Context context;
    private final Uri holderUri;
    private final File destFile;
    /**
     * Fixed at construction from whoever is logged in then; logging in as someone else later does
     * not change it.
     */
    private final Uri initiatorUri;
    /**
     * Progress fields are written by the transfer thread and may be read from other threads, so
     * they are volatile.
     */
    private volatile long completedInBytes;
    private volatile long totalInBytes;
    private volatile String etag;
    private volatile boolean cancelledByTermination;
    /**
     * This field is non-null exactly while transfer runs, and it is read and written only under
     * this object's monitor.
     */
    private DownloaderCommonLogic logic;

    KiiDownloaderImpl(Context context, Uri holderUri, File destFile) {
        this.context = context;
        this.holderUri = holderUri;
        this.destFile = destFile;
        this.initiatorUri = KiiUser.getCurrentUser().toUri();
    }

    @Override
    public void transfer() throws AlreadyStartedException, SuspendedException,
            TerminatedException {
        DownloaderCommonLogic running;
        // Checking and setting logic under one lock means two concurrent transfer calls cannot
        // both start; the second gets AlreadyStartedException. The local running keeps pointing at
        // this run's logic after the field is reset.
        synchronized (this) {
            if (logic != null) {
                throw new AlreadyStartedException("Transfer has already started.");
            }
            running = logic = new DownloaderCommonLogic();
        }
        RTransferInfoStore store = RTransferInfoStore.getInstance();
        try {
            // If this fails, an IOException suspends the download with the entry kept, and an
            // AppException terminates it with the entry removed.
            String bodyEtag = ResumableTransferApi.getBodyEtag(this);
            if (store.isStored(this)) {
                // Example: the entry was stored with ETag "a" and the server now reports "b". The
                // entry is removed and TerminatedException is thrown, so the next transfer starts
                // again from byte 0.
                if (!bodyEtag.equals(etag)) {
                    store.remove(this);
                    throw new TerminatedException("File body has been changed.");
                }
            } else {
                // A new download starts from an empty file.
                completedInBytes = 0L;
                etag = bodyEtag;
                // This empties or creates the destination file, because chunk writes open it
                // without truncating; leftover bytes from an older or longer file would otherwise
                // remain.
                new FileOutputStream(destFile).close();
            }
            // The total is fetched again on every run, resumed or new.
            totalInBytes = ResumableTransferApi.getBodyLengthInBytes(this);
            // The entry is saved before the first chunk, so a crash mid-download leaves something
            // to resume.
            store.save(this);
            // A zero-length body skips the loop, so the entry is saved and removed at once without
            // a chunk request.
            while (completedInBytes < totalInBytes) {
                checkCancelled(running);
                long completed = ResumableTransferApi.download(this, running);
                // The second check keeps a chunk that was cut off by cancellation from counting,
                // so completedInBytes stays at the last whole chunk and a resume rewrites the
                // partial bytes.
                checkCancelled(running);
                completedInBytes = completed;
                // A false return means the entry disappeared elsewhere during the run, and the run
                // treats that as termination.
                if (!store.updateIfExists(this)) {
                    throw new TerminatedException("transfer has terminated");
                }
            }
            store.remove(this);
        } catch (IOException | RTransferInfoStore.StoreException e) {
            // The entry is kept, so that the download can be resumed.
            throw new SuspendedException(e);
        } catch (AppException | FileModifiedException e) {
            // If the entry cannot be removed it may still be stored, so the failure is reported as
            // suspended, with the original cause, rather than terminated.
            try {
                store.remove(this);
            } catch (RTransferInfoStore.StoreException e1) {
                throw new SuspendedException(e);
            }
            throw new TerminatedException(e);
        } finally {
            // Without this reset and notifyAll, a suspend or terminate waiting in cancel() would
            // never return, and later transfer calls would always throw AlreadyStartedException.
            synchronized (this) {
                logic = null;
                notifyAll();
            }
        }
    }

    /**
     * The TerminatedException thrown here passes the catch clauses above untouched, so the entry
     * is not removed here; terminate() removes it after cancel returns.
     */
    private void checkCancelled(DownloaderCommonLogic running)
            throws SuspendedException, TerminatedException {
        if (running.cancelled()) {
            if (cancelledByTermination) {
                throw new TerminatedException("transfer has terminated");
            }
            throw new SuspendedException("transfer is suspended");
        }
    }

    @Override
    public void suspend() throws NoEntryException {
        // Only a running download can be suspended; calling this on an already suspended one
        // throws NoEntryException.
        if (!cancel(false)) {
            throw new NoEntryException("No download is running.");
        }
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        // A running download is stopped first; NoEntryException comes only when nothing was
        // running and nothing is stored.
        boolean running = cancel(true);
        RTransferInfoStore store = RTransferInfoStore.getInstance();
        try {
            if (!running && !store.isStored(this)) {
                throw new NoEntryException("No entry.");
            }
            store.remove(this);
        } catch (RTransferInfoStore.StoreException e) {
            throw new StateStoreAccessException(e.getMessage());
        }
    }

    /**
     * Cancels the running download and waits for it to stop; false when none runs.
     */
    private synchronized boolean cancel(boolean termination) {
        // Compared by identity, so a run started after this cancel is not waited for.
        DownloaderCommonLogic running = logic;
        if (running == null) {
            return false;
        }
        // This is set before setCancelled so that checkCancelled, on the transfer thread, sees
        // which kind of stop was asked for.
        cancelledByTermination = termination;
        running.setCancelled();
        try {
            while (logic == running) {
                // wait() releases the monitor, which lets transfer's synchronized finally block
                // run and wake this loop; the loop also absorbs spurious wakeups.
                wait();
            }
        } catch (InterruptedException e) {
            // On interrupt the method stops waiting, restores the interrupt flag and still returns
            // true, even though the run may not have stopped yet.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    @Override
    public KiiRTransferInfo getInfo() throws StateStoreAccessException {
        try {
            return RTransferInfoStore.getInstance().findByDownloader(this);
        } catch (RTransferInfoStore.StoreException e) {
            throw new StateStoreAccessException(e.getMessage());
        }
    }

    synchronized boolean doingTransfer() {
        return logic != null;
    }

    Context getContext() {
        return context;
    }

    Uri getHolderUri() {
        return holderUri;
    }

    File getDestFile() {
        return destFile;
    }

    /**
     * Returns 0 when the destination file does not exist, as File.lastModified does.
     */
    long getLastModified() {
        return destFile.lastModified();
    }

    long getTotalInBytes() {
        return totalInBytes;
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

    String getEtag() {
        return etag;
    }

    void setEtag(String etag) {
        this.etag = etag;
    }

    Uri getInitiatorUri() {
        return initiatorUri;
    }
}
