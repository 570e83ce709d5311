// Stands in for EasyHttp's IRequestClient (com.hjq.http.config).
package com.hjq.http.config;

import com.hjq.http.EasyConfig;

import okhttp3.OkHttpClient;

/** An OkHttpClient of the request's own. */
public interface IRequestClient {
    default OkHttpClient getClient() {
        return EasyConfig.getInstance().getClient();
    }
}
