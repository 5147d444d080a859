// Stand-in for AMap's location result (com.amap.api.location.AMapLocation): an android.location.Location
// with AMap's error code and the place names.
package com.amap.api.location

import android.location.Location

class AMapLocation(provider: String?) : Location(provider) {
    var errorCode: Int = LOCATION_SUCCESS
    var errorInfo: String = "success"
    var locationDetail: String = ""
    var country: String = ""
    var province: String = ""
    var city: String = ""
    var district: String = ""
    var address: String = ""

    companion object {
        const val LOCATION_SUCCESS = 0
        const val ERROR_CODE_FAILURE_LOCATION = 4
        const val ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12
    }
}
