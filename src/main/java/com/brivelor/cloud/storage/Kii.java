package com.brivelor.cloud.storage;

/**
 * The SDK's start: the application's ID and key, and the base URL of the cloud service that every
 * REST address is built on.
 */
public class Kii {

    private static String appId;
    private static String appKey;
    private static String baseUrl;

    /**
     * Values are stored as given, without checks; a second call replaces all three.
     */
    public static void initialize(String appId, String appKey, String baseUrl) {
        Kii.appId = appId;
        Kii.appKey = appKey;
        Kii.baseUrl = baseUrl;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
