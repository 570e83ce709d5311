// Stands in for Toaster's IToastInterceptor (com.hjq.toast.config).
package com.hjq.toast.config;

/** Sees each text before it shows; true stops it. */
public interface IToastInterceptor {
    boolean intercept(CharSequence text);
}
