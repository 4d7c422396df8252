package com.brivelor.cloud.storage;

import android.net.Uri;

/**
 * A user of the application. Sign-in is a service this SDK does not rebuild: a user becomes current
 * from an ID and an access token the application already has, without a server call.
 */
public class KiiUser {

    /**
     * Shared by all threads; each loginWithToken replaces it without a server call.
     */
    private static KiiUser currentUser;

    private final String userId;
    private final String accessToken;

    private KiiUser(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public static synchronized KiiUser loginWithToken(String userId, String accessToken) {
        currentUser = new KiiUser(userId, accessToken);
        return currentUser;
    }

    public static synchronized KiiUser getCurrentUser() {
        return currentUser;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Downloaders and uploaders keep this URI as their initiator when they are created.
     */
    public Uri toUri() {
        return Uri.parse("brivelor://users/" + userId);
    }
}
