// Stands in for EasyHttp's EasyConfig (com.hjq.http): the shared OkHttpClient and the default host.
package com.hjq.http;

import okhttp3.OkHttpClient;

/** Set up once: EasyConfig.with(client).setServer(host).into(). */
public final class EasyConfig {

    private static EasyConfig sConfig;

    private final OkHttpClient mClient;
    private String mHost = "";

    private EasyConfig(OkHttpClient client) {
        mClient = client;
    }

    public static EasyConfig getInstance() {
        if (sConfig == null) {
            sConfig = new EasyConfig(new OkHttpClient());
        }
        return sConfig;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    /** The host that api paths without their own host are appended to. */
    public EasyConfig setServer(String host) {
        mHost = host;
        return this;
    }

    public void into() {
        sConfig = this;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public String getHost() {
        return mHost;
    }
}
