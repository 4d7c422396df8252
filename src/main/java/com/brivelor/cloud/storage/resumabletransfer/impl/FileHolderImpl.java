package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder in a bucket, whose body a file is uploaded into or downloaded from. A new holder has
 * only its bucket's URI until it is saved; a saved one has its own URI,
 * BUCKET_URI/objects/ID.
 */
public class FileHolderImpl {

    private final Uri bucketUri;
    /**
     * Null until saveHolder sets it; holderExists and the factories go by it.
     */
    private Uri holderUri;

    /**
     * A new holder in the bucket, created on the server when it is first saved.
     */
    public FileHolderImpl(Uri bucketUri) {
        this(bucketUri, null);
    }

    /**
     * A holder that is saved already when holderUri is not null.
     */
    public FileHolderImpl(Uri bucketUri, Uri holderUri) {
        this.bucketUri = bucketUri;
        this.holderUri = holderUri;
    }

    /**
     * Whether the holder has been saved, so that it has its URI in the cloud.
     */
    public boolean holderExists() throws InvalidHolderException {
        // Checks only for a URI; no server call confirms that the holder still exists.
        return holderUri != null;
    }

    /**
     * Creates the holder in its bucket on the server and takes the URI it gets there.
     */
    public void saveHolder() throws AppException, IOException {
        // POST /{:bucket_url}/objects
        HttpPost request = new HttpPost(
                Utils.path(Utils.getUFEUri(bucketUri).toString(), "objects"));
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        // An empty JSON object, so the server assigns the holder's ID.
        StringEntity entity = new StringEntity("{}", "UTF8");
        entity.setContentType("application/json");
        request.setEntity(entity);

        // A refusal throws an AppException here, before any parsing, so holderUri stays null.
        ApiResponse res = KiiCloudEngine.httpRequest(request);
        try {
            // The reply must carry a string objectID; without one, the JSONException becomes
            // IllegalKiiBaseObjectFormatException.
            String id = new JSONObject(res.body).getString("objectID");
            holderUri = bucketUri.buildUpon().appendPath("objects").appendPath(id).build();
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * The holder's URI, or null until it is saved.
     */
    public Uri getHolderUri() {
        return holderUri;
    }
}
