/*
 * Uploads the file named by the "file" system property into a new holder, then downloads that
 * holder's body to target/NAME.downloaded and prints whether the two byte sequences match.
 * Kii.initialize and KiiUser.loginWithToken have to run first: the uploader and the downloader
 * both read the current user in their constructors, and saving the holder reads the app ID and
 * key. The download only works if the upload gave the holder a URI, because newDownloader throws
 * InvalidHolderException for a holder that has none.
 */
package com.brivelor.cloud.storage.example;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileHolderImpl;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiDownloaderFactory;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderFactory;
import com.brivelor.cloud.storage.resumabletransfer.impl.RTransferInfoStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uploads a file into a new holder and downloads its body again, as an app would. Robolectric is
 * its Android host. With the cloud service stand-in running:
 *   mvn -q -Pexample test -Dserver=http://127.0.0.1:8080 -Dfile=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UploadDownloadExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Kii.initialize("example-app", "example-key", System.getProperty("server"));
        KiiUser.loginWithToken("example-user", "example-token");
        Uri bucketUri = Uri.parse("brivelor://buckets/example");
        // If -Dfile is missing, new File(null) throws NullPointerException before any request is
        // sent.
        File source = new File(System.getProperty("file")).getAbsoluteFile();

        FileHolderImpl holder = new FileHolderImpl(bucketUri);
        KiiUploader uploader = KiiUploaderFactory.newUploader(context, holder, source);
        uploader.transfer();
        System.out.println(uploader.getInfo());
        System.out.println("stored uploads in the bucket: " + RTransferInfoStore.getInstance()
                .findUploadEntriesByBucketUri(context, bucketUri));

        // The target directory must already exist, because the downloader creates this file with
        // FileOutputStream, which makes no parent directories.
        File dest = new File("target", source.getName() + ".downloaded").getAbsoluteFile();
        KiiDownloader downloader = KiiDownloaderFactory.newDownloader(context, holder, dest);
        downloader.transfer();
        System.out.println(downloader.getInfo());
        // The comparison reads both files whole into memory, so it only works for files that fit
        // in the heap.
        System.out.println(source.length() + " bytes uploaded, " + dest.length()
                + " bytes downloaded, equal: " + Arrays.equals(
                        Files.readAllBytes(source.toPath()), Files.readAllBytes(dest.toPath())));
    }
}
