/*
 * Default toast methods for implementers, each forwarding to ToastUtils. The Object overload shows
 * String.valueOf, so null appears as "null".
 */
package com.eltaza.crowdsourcing.action;

import com.hjq.toast.ToastUtils;

/**
 * 吐司：经 ToastUtils 显示，任何线程都可调用
 */
public interface ToastAction {

    default void toast(CharSequence text) {
        ToastUtils.show(text);
    }

    default void toast(int id) {
        ToastUtils.show(id);
    }

    default void toast(Object object) {
        ToastUtils.show(String.valueOf(object));
    }
}
