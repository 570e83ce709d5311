// Stands in for AMap's MapsInitializer (com.amap.api.maps): the privacy consent calls, which this map doesn't need.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void updatePrivacyShow(Context context, boolean shown, boolean hasContains) {
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
    }
}
