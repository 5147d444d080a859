// Stand-in for AMap's location options (com.amap.api.location.AMapLocationClientOption).
package com.amap.api.location

/**
 * Keeps only two options, whereas AMap's own class has many more, such as the location interval.
 */
class AMapLocationClientOption {
    var isOnceLocation: Boolean = false
    var locationMode: AMapLocationMode = AMapLocationMode.Hight_Accuracy

    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }
}
