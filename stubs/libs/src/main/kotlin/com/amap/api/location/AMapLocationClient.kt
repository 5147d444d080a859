// Stand-in for AMap's location client (com.amap.api.location.AMapLocationClient), a plain device
// stand-in: startLocation takes Android's newest last known location from LocationManager and the
// place names from android.location.Geocoder, then calls the listener on the calling thread. Without
// a location (or without permission) errorCode is non-zero.
package com.amap.api.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import java.io.IOException

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext ?: context
    private var listener: AMapLocationListener? = null
    var option: AMapLocationClientOption = AMapLocationClientOption()
        private set

    fun setLocationListener(listener: AMapLocationListener?) { this.listener = listener }

    fun setLocationOption(option: AMapLocationClientOption) { this.option = option }

    /**
     * Unlike AMap, which locates in the background and calls the listener later, repeatedly unless
     * isOnceLocation is set, this stub calls it once, synchronously, and ignores option.
     */
    fun startLocation() {
        listener?.onLocationChanged(locate())
    }

    /**
     * Empty in this stub, since nothing keeps running after startLocation returns.
     */
    fun stopLocation() {}

    fun onDestroy() { listener = null }

    private fun locate(): AMapLocation {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val last: Location? = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission: ${e.message}")
        }
        last ?: return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no last known location")
        val result = AMapLocation(last.provider)
        result.set(last)
        if (Geocoder.isPresent()) {
            try {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocation(last.latitude, last.longitude, 1)?.firstOrNull()?.let {
                    result.country = it.countryName ?: ""
                    result.province = it.adminArea ?: ""
                    result.city = it.locality ?: it.subAdminArea ?: ""
                    result.district = it.subLocality ?: ""
                    result.address = it.getAddressLine(0) ?: ""
                }
            } catch (e: IOException) {
                result.locationDetail = "geocoder: ${e.message}"
            }
        }
        return result
    }

    private fun failure(code: Int, info: String) = AMapLocation(null).apply {
        errorCode = code
        errorInfo = info
        locationDetail = info
    }
}
