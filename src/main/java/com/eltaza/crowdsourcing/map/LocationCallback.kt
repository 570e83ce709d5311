/*
 * Contract that LocationManager drives through the map location lifecycle and each fix.
 */
package com.eltaza.crowdsourcing.map

import com.amap.api.location.AMapLocation

interface LocationCallback {
    fun activate()
    fun deactivate()
    fun onLocationChanged(aMapLocation: AMapLocation?)
}
