// Stands in for EasyHttp's IRequestApi (com.hjq.http.config).
package com.hjq.http.config;

/** A request: its path, and its fields as the parameters. */
public interface IRequestApi {
    String getApi();
}
