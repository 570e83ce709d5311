/*
 * Response envelope filled from JSON. Success depends only on code, so 0 or 200 counts even when
 * data is null.
 */
package com.eltaza.crowdsourcing.http.model;

/**
 * 接口返回的通用外壳：code 和 data
 */
public class HttpData<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    /**
     * 登录和用户服务以 0 表示成功，上传服务以 200 表示成功
     */
    public boolean isRequestSucceed() {
        return code == 0 || code == 200;
    }
}
