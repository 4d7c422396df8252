/*
 * Tests KiiDownloaderImpl against the stub cloud service that TransferTestSupport starts. Each
 * test first uploads a random file to get a saved holder with a body, then downloads that body
 * into a second file of the same size. Suspend and terminate are driven through actWhileRunning,
 * which waits until some bytes are done. Status NOENTRY after a success or a termination shows
 * that the stored entry is gone; SUSPENDED shows that it is kept.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Uri, Context and SQLite on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TransferTestSupport {

    /** A saved holder whose body is the file. */
    FileHolderImpl uploaded(File file) throws Exception {
        // The holder is not saved yet; the upload saves it, and createHolderByUri builds a
        // separate holder from the saved URI for the download.
        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploaderFactory.newUploader(context, holder, file).transfer();
        return Utils.createHolderByUri(holder.getHolderUri());
    }

    KiiDownloaderImpl newDownloader(FileHolderImpl holder) throws Exception {
        // The destination starts as SIZE bytes of seed-0 data, so a matching result shows that
        // every byte was overwritten.
        return KiiDownloaderFactory.newDownloader(context, holder, newFile(0));
    }

    KiiDownloaderImpl suspendedDownload(FileHolderImpl holder) throws Throwable {
        KiiDownloaderImpl downloader = newDownloader(holder);
        // The suspend happens after the first bytes are done, so transfer() ends with
        // SuspendedException partway through.
        assertTrue(actWhileRunning(downloader, downloader::suspend) instanceof SuspendedException);
        return downloader;
    }

    static void assertStatus(KiiRTransferStatus expected, KiiDownloader downloader)
            throws Exception {
        assertEquals(expected, downloader.getInfo().getStatus());
    }

    static void assertTerminated(KiiDownloader downloader) throws Exception {
        // A transfer refused with TerminatedException leaves no entry, which NOENTRY confirms.
        assertThrows(TerminatedException.class, downloader::transfer);
        assertStatus(KiiRTransferStatus.NOENTRY, downloader);
    }

    static byte[] content(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsTheBody() throws Exception {
        File file = newFile(21);
        KiiDownloaderImpl downloader = newDownloader(uploaded(file));
        downloader.transfer();
        // A finished download removes its entry.
        assertSameContent(file, content(downloader.getDestFile()));
        assertStatus(KiiRTransferStatus.NOENTRY, downloader);
    }

    @Test
    public void resumesFromTheSavedOffset() throws Throwable {
        File file = newFile(22);
        KiiDownloaderImpl downloader = suspendedDownload(uploaded(file));
        KiiRTransferInfo info = downloader.getInfo();
        assertEquals(KiiRTransferStatus.SUSPENDED, info.getStatus());
        // Strictly between 0 and the total, so the download stopped partway.
        assertTrue(info.getCompletedSizeInBytes() > 0
                && info.getCompletedSizeInBytes() < info.getTotalSizeInBytes());

        // A resume writes from the saved offset on, so a byte before it stays as it is set here.
        byte[] expected = content(file);
        // ~ flips every bit, so the byte differs from the downloaded one whatever its value.
        expected[0] = (byte) ~expected[0];
        try (RandomAccessFile dest = new RandomAccessFile(downloader.getDestFile(), "rw")) {
            dest.write(expected[0]);
        }
        downloader.transfer();
        assertSameContent(downloader.getDestFile(), expected);
        assertStatus(KiiRTransferStatus.NOENTRY, downloader);
    }

    @Test
    public void resumeOfAReplacedBodyIsRefused() throws Throwable {
        FileHolderImpl holder = uploaded(newFile(23));
        KiiDownloaderImpl downloader = suspendedDownload(holder);
        // Uploading a seed-24 file into the same holder replaces its body, so the suspended
        // download's resume ends terminated.
        KiiUploaderFactory.newUploader(context, holder, newFile(24)).transfer();
        assertTerminated(downloader);
    }

    @Test
    public void terminatesRunningAndSuspendedDownloads() throws Throwable {
        FileHolderImpl holder = uploaded(newFile(25));
        KiiDownloaderImpl running = newDownloader(holder);
        // Terminating a running download makes its transfer() throw TerminatedException.
        assertTrue(actWhileRunning(running, running::terminate) instanceof TerminatedException);
        assertStatus(KiiRTransferStatus.NOENTRY, running);

        KiiDownloaderImpl suspended = suspendedDownload(holder);
        suspended.terminate();
        assertStatus(KiiRTransferStatus.NOENTRY, suspended);
        // With no entry left, both suspend and terminate throw NoEntryException.
        assertThrows(NoEntryException.class, suspended::suspend);
        assertThrows(NoEntryException.class, suspended::terminate);
    }

    @Test
    public void listsTheCurrentUsersStoredDownloadsInTheBucket() throws Throwable {
        File file = newFile(26);
        KiiDownloaderImpl download = suspendedDownload(uploaded(file));
        KiiUploaderImpl upload = KiiUploaderFactory.newUploader(context,
                new FileHolderImpl(bucketUri), newFile(27));
        // Adds a stored upload in the same bucket; the listing counts only downloads, so it gives
        // 1.
        actWhileRunning(upload, upload::suspend);

        List<KiiDownloader> listed = RTransferInfoStore.getInstance()
                .findDownloadEntriesByBucketUri(context, bucketUri);
        assertEquals(1, listed.size());
        // A bucket whose name is the start of this bucket's name is another bucket.
        String name = bucketUri.toString();
        assertTrue(RTransferInfoStore.getInstance().findDownloadEntriesByBucketUri(context,
                Uri.parse(name.substring(0, name.length() - 1))).isEmpty());
        // The listed downloader resumes the stored entry and writes into the same destination file
        // as download.
        listed.get(0).transfer();
        assertSameContent(file, content(download.getDestFile()));
    }

    @Test
    public void networkFailureSuspendsAndKeepsTheEntry() throws Throwable {
        KiiDownloaderImpl downloader = newDownloader(uploaded(newFile(28)));
        // The next chunk request fails with a lost connection, an I/O failure, so the download is
        // suspended instead of terminated.
        assertTrue(actWhileRunning(downloader, () -> useOwnServerAndStopIt())
                instanceof SuspendedException);
        assertStatus(KiiRTransferStatus.SUSPENDED, downloader);
    }

    @Test
    public void unsavedHolderAndServerRefusalsAreRefused() throws Exception {
        // A holder that was never saved is refused when the downloader is created, not at
        // transfer().
        assertThrows(InvalidHolderException.class,
                () -> newDownloader(new FileHolderImpl(bucketUri)));
        // An unknown object and a saved holder with no body are both refused only at transfer(),
        // and end terminated.
        assertTerminated(newDownloader(Utils.createHolderByUri(
                Uri.withAppendedPath(bucketUri, "objects/unknown"))));
        FileHolderImpl noBody = new FileHolderImpl(bucketUri);
        noBody.saveHolder();
        assertTerminated(newDownloader(noBody));
    }
}
