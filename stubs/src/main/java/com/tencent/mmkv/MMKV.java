// Stands in for MMKV (com.tencent.mmkv), over SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

/** Call initialize(context) once before defaultMMKV(). */
public class MMKV {

    private static MMKV sDefault;

    private final SharedPreferences mPreferences;

    private MMKV(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static void initialize(Context context) {
        sDefault = new MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
    }

    /**
     * This returns null before initialize, unlike MMKV, which throws an IllegalStateException.
     */
    public static MMKV defaultMMKV() {
        return sDefault;
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public SharedPreferences.Editor putInt(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit().putInt(key, value);
        editor.apply();
        return editor;
    }

    public String decodeString(String key) {
        return mPreferences.getString(key, null);
    }

    public boolean encode(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
        return true;
    }
}
