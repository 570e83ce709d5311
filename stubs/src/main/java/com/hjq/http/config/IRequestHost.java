// Stands in for EasyHttp's IRequestHost (com.hjq.http.config).
package com.hjq.http.config;

/** A host of the request's own instead of the default one. */
public interface IRequestHost {
    String getHost();
}
