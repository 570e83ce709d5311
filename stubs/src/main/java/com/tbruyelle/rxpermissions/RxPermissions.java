// Stands in for RxPermissions (com.tbruyelle.rxpermissions, the RxJava 1 line), over the XXPermissions stand-in.
package com.tbruyelle.rxpermissions;

import android.app.Activity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import rx.Observable;

public class RxPermissions {

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return XXPermissions.isGranted(mActivity, permission);
    }

    /** Asks on subscribe; emits true when all are granted, else false. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.<Boolean>create(subscriber -> XXPermissions.with(mActivity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                if (all) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                subscriber.onNext(false);
                subscriber.onCompleted();
            }
        }));
    }
}
