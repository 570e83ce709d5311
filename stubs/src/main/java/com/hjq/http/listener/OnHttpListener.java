// Stands in for EasyHttp's OnHttpListener (com.hjq.http.listener).
package com.hjq.http.listener;

/** Hears on the main thread; T (its type argument) decides how the answer is read. */
public interface OnHttpListener<T> {
    void onSucceed(T result);

    void onFail(Exception e);
}
