package com.brivelor.cloud.storage.resumabletransfer.impl;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import cloudstub.CloudServiceStub;

import com.sun.net.httpserver.HttpServer;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

/**
 * What the transfer tests share: the cloud service stand-in on a free loopback port, the SDK
 * started against it with a current user, files of several chunks, and the server's view of a body.
 */
abstract class TransferTestSupport {

    /** Many chunks, so that a transfer is still running when a test acts on it. */
    static final int SIZE = 64 * 16 * 1024 + 1000;

    /**
     * Static, so the stub starts once and every test reuses it.
     */
    private static String baseUrl;

    Context context;
    Uri bucketUri;
    String userId;

    @Before
    public void startSdk() throws Exception {
        // Locked on the class, so tests running in parallel start only one stub.
        synchronized (TransferTestSupport.class) {
            if (baseUrl == null) {
                baseUrl = "http://127.0.0.1:" + CloudServiceStub.start(0).getAddress().getPort()
                        + "/api/apps/test";
            }
        }
        // Initialised again before each test, since useOwnServerAndStopIt points the SDK
        // elsewhere.
        Kii.initialize("app", "key", baseUrl);
        // A new user and bucket for each test, so entries and bodies from other tests are not
        // seen.
        userId = "user-" + UUID.randomUUID();
        KiiUser.loginWithToken(userId, "token");
        context = RuntimeEnvironment.getApplication();
        bucketUri = Uri.parse("brivelor://buckets/b" + UUID.randomUUID());
    }

    /**
     * Points the SDK at a server of the test's own, and stops it before it gets any request: the
     * requests after this fail with a lost connection.
     */
    static void useOwnServerAndStopIt() throws Exception {
        // Port 0 takes a free port.
        HttpServer server = CloudServiceStub.start(0);
        Kii.initialize("app", "key",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/apps/test");
        // Stopped at once, so the next requests find nothing listening.
        server.stop(0);
    }

    File newFile(int seed) throws Exception {
        byte[] data = new byte[SIZE];
        // A seeded Random gives the same bytes for the same seed in every run.
        new Random(seed).nextBytes(data);
        File file = File.createTempFile("transfer", ".bin");
        Files.write(file.toPath(), data);
        return file;
    }

    /** The holder's body as the server has it. */
    static byte[] serverBody(Uri holderUri) throws Exception {
        // Reads the body without the SDK, with the token every test user logs in with.
        HttpURLConnection c = (HttpURLConnection) new URL(
                Utils.getUFEUri(holderUri) + "/body").openConnection();
        c.setRequestProperty("Authorization", "Bearer token");
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Runs transfer() on another thread until it has some bytes done, then acts on it from this
     * one; gives what transfer() threw, or null.
     */
    static Exception actWhileRunning(ThrowingRunnable transfer, Callable<KiiRTransferInfo> info,
            ThrowingRunnable act) throws Throwable {
        // The task gives back what transfer() threw instead of failing, so the caller can check
        // which exception it was. Any other Throwable fails the test.
        FutureTask<Exception> task = new FutureTask<Exception>(() -> {
            try {
                transfer.run();
                return null;
            } catch (Exception e) {
                return e;
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // Waits at most 20 seconds for ONGOING with some bytes done. Acting sooner could find the
        // transfer not yet started.
        long deadline = System.currentTimeMillis() + 20000;
        KiiRTransferInfo now = info.call();
        while (now.getStatus() != KiiRTransferStatus.ONGOING || now.getCompletedSizeInBytes() == 0) {
            assertTrue("the transfer made no progress", System.currentTimeMillis() < deadline);
            // Polls every 2 ms, so the act runs well before the last of the many chunks.
            Thread.sleep(2);
            now = info.call();
        }
        act.run();
        // Waits for transfer() to end after the act.
        return task.get();
    }

    static Exception actWhileRunning(KiiUploader uploader, ThrowingRunnable act) throws Throwable {
        return actWhileRunning(uploader::transfer, uploader::getInfo, act);
    }

    static Exception actWhileRunning(KiiDownloader downloader, ThrowingRunnable act)
            throws Throwable {
        return actWhileRunning(downloader::transfer, downloader::getInfo, act);
    }

    static void assertSameContent(File expected, byte[] actual) throws Exception {
        // Compares the whole content: the length and every byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(expected.toPath()), actual));
    }
}
