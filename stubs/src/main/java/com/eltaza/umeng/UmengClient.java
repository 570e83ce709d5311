// Stands in for the Umeng sign-in wrapper's UmengClient (com.eltaza.umeng): no sign-in service here.
package com.eltaza.umeng;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** login answers with the account a run or test has put in setAccount, else with an error. */
public final class UmengClient {

    private static UmengLogin.LoginData sAccount;

    public static void setAccount(UmengLogin.LoginData account) {
        sAccount = account;
    }

    public static void init(Application application, boolean logEnable) {
    }

    public static void login(Activity activity, Platform platform, UmengLogin.OnLoginListener listener) {
        UmengLogin.LoginData account = sAccount;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) {
                listener.onSucceed(platform, account);
            } else {
                listener.onError(platform, new IllegalStateException("没有可用的微信账号"));
            }
        });
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
