/*
 * Process-wide choice of server: one of the fixed addresses or a custom one, read by the session
 * at each start and by page lookups at each call.
 */
package com.obvefen.core;

import android.content.Context;

import java.io.File;

/**
 * Which server the SDK talks to.
 */
public class Config {

    /**
     * The order is the test app's server spinner order: CUSTOM stays at index 3.
     */
    public enum ServerType {
        PRODUCTION("https://api.vendor.example"),
        STAGING("https://staging-api.vendor.example"),
        DEVELOPMENT("https://dev-api.vendor.example"),
        /**
         * No address of its own; getServerURL uses the custom URL instead.
         */
        CUSTOM(null);

        private final String url;

        ServerType(String url) {
            this.url = url;
        }
    }

    private static final Config instance = new Config();

    private volatile ServerType serverType = ServerType.PRODUCTION;
    private volatile String customServerURL;

    public static Config getInstance() {
        return instance;
    }

    public ServerType getServerType() {
        return serverType;
    }

    /**
     * A CUSTOM type keeps the URL given last.
     */
    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    /**
     * Overwrites the custom URL whatever the type, so a later switch to CUSTOM with the
     * one-argument setter uses it.
     */
    public void setServerType(ServerType serverType, String url) {
        this.serverType = serverType;
        this.customServerURL = url;
    }

    /**
     * The address of the chosen server, without a trailing slash; null for CUSTOM without a URL.
     */
    public String getServerURL() {
        String url = serverType == ServerType.CUSTOM ? customServerURL : serverType.url;
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The folder the SDK's web content is cached in (the file cache's files).
     */
    public String getWebCachePath(Context context) {
        // The same folder for every call with a given context; FileCache writes its files there.
        return new File(context.getCacheDir(), "obvefen_webcache").getPath();
    }
}
