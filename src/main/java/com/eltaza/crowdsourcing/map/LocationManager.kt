/*
 * Wraps the AMap location client as the map's LocationSource and shares it through one lazy
 * singleton. The map calls activate, which creates the client on first use and starts one-second
 * high-accuracy updates only if coarse and fine location are both granted. deactivate stops and
 * destroys the client so a later activate builds a new one. Each fix is stored in mapLocation and
 * sent to an optional LocationCallback, and the map layer receives it only when errorCode is 0.
 */
package com.eltaza.crowdsourcing.map

import android.annotation.SuppressLint
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.LocationSource
import com.eltaza.crowdsourcing.other.Constants
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

@SuppressLint("StaticFieldLeak")
class LocationManager : AMapLocationListener, LocationSource {
    var mapLocation: AMapLocation? = null
    private var listener: LocationCallback? = null
    private var mLocationOption: AMapLocationClientOption? = null
    //声明AMapLocationClient类对象
    private var mLocationClient: AMapLocationClient? = null
    private var mListener: LocationSource.OnLocationChangedListener? = null

    companion object {
        /**
         * Because the instance is shared, the one LocationCallback set here serves every caller.
         */
        val instance: LocationManager by lazy { LocationManager() }
    }

    /**
     * Only one callback is held, so a later call replaces the earlier one; passing null clears it,
     * as removeListener does.
     */
    fun setListener(listener: LocationCallback?) {
        this.listener = listener
    }

    /**
     * The latest fix is stored before forwarding, even when null, so mapLocation can be read
     * without a listener. The map's location layer gets every fix without an error code.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        mapLocation = aMapLocation
        listener?.onLocationChanged(aMapLocation)
        aMapLocation?.takeIf { it.errorCode == 0 }?.let { mListener?.onLocationChanged(it) }
    }

    fun removeListener() {
        listener = null
    }

    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        Log.d("MJNTEST", "activate location")
        mListener = onLocationChangedListener
        listener?.activate()
        // The client and options are built only when the client is null, which is true on the
        // first call and after each deactivate.
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(Constants.application)
            mLocationOption = AMapLocationClientOption()
            mLocationClient?.setLocationListener(this)
            mLocationOption!!.locationMode =
                AMapLocationClientOption.AMapLocationMode.Hight_Accuracy//设置定位模式为高精度模式

            mLocationOption!!.isOnceLocation = false
            // The interval is in milliseconds, and since isOnceLocation is false, fixes repeat
            // about every second.
            mLocationOption!!.interval = 1000

            mLocationOption!!.httpTimeOut = 30000 //设置网络请求超时时间
            mLocationOption!!.isLocationCacheEnable = true //使用缓存定位
            mLocationClient?.setLocationOption(mLocationOption)
        }
        if (mLocationClient != null) {
            // 设置定位参数
            mLocationClient?.setLocationOption(mLocationOption)
            // Without both permissions the client is created but never started, so no fix arrives,
            // and no permission request is made here.
            if (XXPermissions.isGranted(
                    Constants.application,
                    arrayOf(
                        Permission.ACCESS_COARSE_LOCATION,
                        Permission.ACCESS_FINE_LOCATION
                    )
                )
            ) {
                // 启动定位
                mLocationClient?.startLocation()
            }
        }

    }

    override fun deactivate() {
        Log.d("MJNTEST", "deeactivate location")
        listener?.deactivate()
        mListener = null
        // stopLocation runs before onDestroy, and then the field is nulled; mLocationOption is
        // kept but rebuilt by the next activate.
        if (mLocationClient != null) {
            mLocationClient?.stopLocation()
            mLocationClient?.onDestroy()
        }
        mLocationClient = null
    }
}
