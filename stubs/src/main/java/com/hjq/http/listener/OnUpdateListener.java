// Stands in for EasyHttp's OnUpdateListener (com.hjq.http.listener).
package com.hjq.http.listener;

/** An upload's listener; progress in percent. */
public interface OnUpdateListener<T> extends OnHttpListener<T> {
    void onProgress(int progress);
}
