package com.calrorex.sensor.controller.network;

/**
 * Where the account and device server is. The application sets it once at start from the string
 * resource server_url; tests point it at the stand-in server they start.
 */
public class NetworkConfig {

    /**
     * Null until set. Until then the URL cannot be built, and every request fails with status code
     * 0.
     */
    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
