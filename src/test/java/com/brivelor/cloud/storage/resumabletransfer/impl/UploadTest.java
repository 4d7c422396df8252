/*
 * Tests the resumable uploader against the storage service. A finished upload leaves the source
 * file's content as the holder's body and the transfer entry gone (status NOENTRY). A suspended
 * upload keeps its entry at a partial completed size and later resumes from that offset. A changed
 * source file, a server refusal or terminate ends the transfer and removes the entry. The tests
 * also cover listing stored uploads by bucket and user, and allowing only one running upload per
 * holder.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TransferTestSupport {

    /**
     * Builds the uploader through the factory with the shared context and a source file from
     * newFile; each call in this class passes a different seed, from 1 to 16.
     */
    KiiUploaderImpl newUploader(FileHolderImpl holder, int seed) throws Exception {
        return KiiUploaderFactory.newUploader(context, holder, newFile(seed));
    }

    /**
     * Starts a transfer and calls suspend while it runs, and requires that the transfer ends in
     * SuspendedException, so the returned uploader holds a SUSPENDED entry that later tests
     * resume, list or terminate.
     */
    KiiUploaderImpl suspendedUpload(FileHolderImpl holder, int seed) throws Throwable {
        KiiUploaderImpl uploader = newUploader(holder, seed);
        assertTrue(actWhileRunning(uploader, uploader::suspend) instanceof SuspendedException);
        return uploader;
    }

    /**
     * Reads getInfo on each call, so the assertion sees the status after the latest transfer,
     * suspend or terminate.
     */
    static void assertStatus(KiiRTransferStatus expected, KiiUploader uploader) throws Exception {
        assertEquals(expected, uploader.getInfo().getStatus());
    }

    @Test
    public void uploadsIntoNewAndSavedHolder() throws Exception {
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploaderImpl uploader = newUploader(holder, 1);
        uploader.transfer();
        assertSameContent(uploader.getSourceFile(), serverBody(holder.getHolderUri()));
        // NOENTRY after a successful transfer means the stored entry is dropped once the upload
        // completes.
        assertStatus(KiiRTransferStatus.NOENTRY, uploader);

        // The second uploader targets a holder rebuilt from the first one's URI, so its upload
        // replaces the body of an existing holder, and the server body must now match the second
        // file.
        KiiUploaderImpl again = newUploader(Utils.createHolderByUri(holder.getHolderUri()), 2);
        again.transfer();
        assertSameContent(again.getSourceFile(), serverBody(holder.getHolderUri()));
        assertStatus(KiiRTransferStatus.NOENTRY, again);
    }

    @Test
    public void resumesFromTheSavedOffset() throws Throwable {
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploaderImpl uploader = suspendedUpload(holder, 3);
        KiiRTransferInfo info = uploader.getInfo();
        assertEquals(KiiRTransferStatus.SUSPENDED, info.getStatus());
        long completed = info.getCompletedSizeInBytes();
        // A strictly partial offset is required, otherwise the resume check below would prove
        // nothing.
        assertTrue(completed > 0 && completed < info.getTotalSizeInBytes());

        // Clearing the log first makes the first completedBytes line found belong to the resumed
        // transfer; for example, a suspension at N bytes must log "completedBytes:N total:SIZE".
        ShadowLog.clear();
        uploader.transfer();
        // The first chunk sent after the resume starts where the suspended upload stopped.
        String firstChunk = ShadowLog.getLogsForTag("ResumableTransferApi").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("completedBytes:"))
                .findFirst().get();
        assertEquals("completedBytes:" + completed + " total:" + SIZE, firstChunk);
        assertSameContent(uploader.getSourceFile(), serverBody(holder.getHolderUri()));
        assertStatus(KiiRTransferStatus.NOENTRY, uploader);
    }

    @Test
    public void resumeOfAChangedFileIsRefused() throws Throwable {
        KiiUploaderImpl uploader = suspendedUpload(new FileHolderImpl(bucketUri), 4);
        // Opening the stream in append mode and writing one byte changes the file's size and
        // content after the suspension.
        try (FileOutputStream out = new FileOutputStream(uploader.getSourceFile(), true)) {
            out.write(1);
        }
        assertThrows(TerminatedException.class, uploader::transfer);
        assertStatus(KiiRTransferStatus.NOENTRY, uploader);
    }

    @Test
    public void interruptedCallerSuspendsTheUpload() throws Throwable {
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploaderImpl uploader = newUploader(holder, 14);
        // Two rounds show that each interrupt of the calling thread suspends the transfer and
        // leaves it resumable; the final transfer below then runs uninterrupted to completion.
        for (int run = 0; run < 2; run++) {
            // A one-element array lets the lambda record the thread running transfer, so the third
            // action can interrupt exactly that thread.
            Thread[] caller = new Thread[1];
            assertTrue(actWhileRunning(() -> {
                caller[0] = Thread.currentThread();
                uploader.transfer();
            }, uploader::getInfo, () -> caller[0].interrupt()) instanceof SuspendedException);
            assertStatus(KiiRTransferStatus.SUSPENDED, uploader);
        }
        uploader.transfer();
        assertSameContent(uploader.getSourceFile(), serverBody(holder.getHolderUri()));
    }

    @Test
    public void terminatesRunningAndSuspendedUploads() throws Throwable {
        KiiUploaderImpl running = newUploader(new FileHolderImpl(bucketUri), 5);
        assertTrue(actWhileRunning(running, running::terminate) instanceof TerminatedException);
        assertStatus(KiiRTransferStatus.NOENTRY, running);

        // Terminating a suspended uploader removes its entry, after which both suspend and
        // terminate throw NoEntryException.
        KiiUploaderImpl suspended = suspendedUpload(new FileHolderImpl(bucketUri), 6);
        suspended.terminate();
        assertStatus(KiiRTransferStatus.NOENTRY, suspended);
        assertThrows(NoEntryException.class, suspended::suspend);
        assertThrows(NoEntryException.class, suspended::terminate);
    }

    @Test
    public void listsTheCurrentUsersStoredUploadsInTheBucket() throws Throwable {
        suspendedUpload(new FileHolderImpl(bucketUri), 7);
        // The first upload belongs to the previous user; after this login only the next one
        // belongs to the current user.
        KiiUser.loginWithToken(userId + "-other", "token");
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploaderImpl mine = suspendedUpload(holder, 8);
        // A bucket whose name starts with this bucket's name is another bucket.
        suspendedUpload(new FileHolderImpl(Uri.parse(bucketUri + "2")), 16);

        List<KiiUploader> listed = RTransferInfoStore.getInstance()
                .findUploadEntriesByBucketUri(context, bucketUri);
        // Of the three suspended uploads, only the current user's upload into exactly this bucket
        // is listed.
        assertEquals(1, listed.size());
        // Transferring the listed uploader fills the holder of seed 8, which shows the listed
        // entry is that upload.
        listed.get(0).transfer();
        assertSameContent(mine.getSourceFile(), serverBody(holder.getHolderUri()));
    }

    @Test
    public void networkFailureSuspendsAndKeepsTheEntry() throws Throwable {
        KiiUploaderImpl uploader = newUploader(new FileHolderImpl(bucketUri), 9);
        assertTrue(actWhileRunning(uploader, () -> useOwnServerAndStopIt())
                instanceof SuspendedException);
        // A failure during the transfer keeps the entry SUSPENDED, unlike the refusals in the next
        // test, which remove it.
        assertStatus(KiiRTransferStatus.SUSPENDED, uploader);
    }

    @Test
    public void serverRefusalTerminatesAndRemovesTheEntry() throws Throwable {
        // The holder URI names an object id that was never created, so the server refuses the
        // upload.
        KiiUploaderImpl unknown = newUploader(Utils.createHolderByUri(
                Uri.withAppendedPath(bucketUri, "objects/unknown")), 10);
        assertThrows(TerminatedException.class, unknown::transfer);
        assertStatus(KiiRTransferStatus.NOENTRY, unknown);

        KiiUploaderImpl uploader = suspendedUpload(new FileHolderImpl(bucketUri), 11);
        // Logging in again with a null token makes the resumed requests fail, and that refusal
        // removes the entry.
        KiiUser.loginWithToken(userId, null);
        assertThrows(TerminatedException.class, uploader::transfer);
        assertStatus(KiiRTransferStatus.NOENTRY, uploader);
    }

    @Test
    public void oneUploadAtATimeIntoAHolder() throws Throwable {
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        // Saving the holder first makes both of the next two uploaders target the same existing
        // holder.
        holder.saveHolder();
        KiiUploaderImpl first = newUploader(holder, 12);
        KiiUploaderImpl second = newUploader(holder, 13);
        FileHolderImpl other = new FileHolderImpl(bucketUri);
        KiiUploaderImpl intoOther = newUploader(other, 15);
        // The null result is expected together with the body check below, which shows that the
        // first upload still completed.
        assertNull(actWhileRunning(first, () -> {
            assertThrows(AlreadyStartedException.class, first::transfer);
            // While first runs, both a second transfer call on it and another uploader into the
            // same holder throw AlreadyStartedException.
            assertThrows(AlreadyStartedException.class, second::transfer);
            // An upload into a different holder in the same bucket is not blocked and completes
            // while the first one runs.
            intoOther.transfer();
        }));
        assertSameContent(first.getSourceFile(), serverBody(holder.getHolderUri()));
        assertSameContent(intoOther.getSourceFile(), serverBody(other.getHolderUri()));
    }
}
