/*
 * A centred, white-on-translucent-black TextView that rotates itself by a quarter turn per Type.
 * The rotation is the ordinal times 90 degrees, so ORITATION_0 gives 0 and ORITATION_270 gives
 * 270.
 */
package com.eltaza.crowdsourcing.taskRecord;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 全屏提示层：大字按指定角度旋转显示（如竖持手机时的“请将手机横屏”）
 */
public class RotateToast extends TextView {

    public enum Type {
        ORITATION_0, ORITATION_90, ORITATION_180, ORITATION_270
    }

    public RotateToast(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
    }

    public void setOrientation(Type type) {
        // The enum order defines the angle, so reordering the constants changes every rotation.
        setRotation(type.ordinal() * 90);
    }
}
