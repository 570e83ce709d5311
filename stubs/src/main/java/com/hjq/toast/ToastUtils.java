// Stands in for Toaster's ToastUtils (com.hjq.toast): shows an android.widget.Toast.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.hjq.toast.config.IToastInterceptor;
import com.hjq.toast.style.BlackToastStyle;

/** Set up once: init(application, style), setInterceptor(..); show(..) from any thread. */
public final class ToastUtils {

    private static Application sApplication;
    private static BlackToastStyle sStyle;
    private static IToastInterceptor sInterceptor;

    private ToastUtils() {
    }

    public static void init(Application application, BlackToastStyle style) {
        sApplication = application;
        sStyle = style;
    }

    public static void setInterceptor(IToastInterceptor interceptor) {
        sInterceptor = interceptor;
    }

    public static void show(int id) {
        show(sApplication.getString(id));
    }

    public static void show(CharSequence text) {
        if (sInterceptor != null && sInterceptor.intercept(text)) {
            return;
        }
        Runnable show = () -> {
            // The toast is always short here, unlike Toaster, which picks the length from how long
            // the text is.
            Toast toast = Toast.makeText(sApplication, text, Toast.LENGTH_SHORT);
            toast.setView(sStyle.createView(sApplication, text));
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
