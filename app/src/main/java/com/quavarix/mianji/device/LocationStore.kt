/*
 * Requests a single high-accuracy location fix from the AMap SDK on a background thread, keeps the
 * coordinates in companion fields and reports them, with address parts, to the user service. Each
 * requestLocation call creates its own client, which the listener destroys on the first callback.
 * An error code of 0 updates latitude and longitude and sends recordCoordinate, whose result is
 * only logged on the main thread, while any other code only logs the error details.
 */
package com.quavarix.mianji.device

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.network.NetworkModule
import rx.android.schedulers.AndroidSchedulers
import kotlin.concurrent.thread

class LocationStore : LoggerTagged {
    companion object : LoggerTagged {
        /**
         * These are null until the first successful fix and are overwritten by each later success;
         * a failed fix leaves the previous values in place.
         */
        var latitude: Double? = null
        var longitude: Double? = null

        fun requestLocation() {
            thread {
                var client = AMapLocationClient(AppApplication.instance)

                var option = AMapLocationClientOption()
                // One-shot mode, so the listener expects a single callback and can release the
                // client inside it.
                option.isOnceLocation = true

                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

                client.setLocationListener(object : AMapLocationListener {
                    override fun onLocationChanged(aMapLocation: AMapLocation) {
                        // Destroying the client first releases it on both the success and the
                        // error path.
                        client.onDestroy()

                        if (aMapLocation.errorCode == 0) {
                            log { "get user coordinate Success:" }
                            log { "latitude:" + aMapLocation.latitude + " " }
                            log { "longitude:" + aMapLocation.longitude + " " }
                            log { "district:" + aMapLocation.district + " " }
                            log { "city:" + aMapLocation.city + " " }
                            log { "province:" + aMapLocation.province + " " }
                            log { "country:" + aMapLocation.country + " " }
                            log { "address:" + aMapLocation.address + " " }

                            latitude = aMapLocation.latitude
                            longitude = aMapLocation.longitude

                            // The coordinates are already stored before the upload starts, so they
                            // stay available even if recordCoordinate fails.
                            var network = NetworkModule().userService
                            network.recordCoordinate(aMapLocation.latitude,
                                    aMapLocation.longitude,
                                    aMapLocation.district,
                                    aMapLocation.city,
                                    aMapLocation.province,
                                    aMapLocation.country,
                                    aMapLocation.address)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        log { "user coordinate record Success" }
                                    }, {
                                        log { "user coordinate record ERROR:" + it }
                                    })
                        } else {
                            log { "get user coordinate ERROR:" + aMapLocation.errorCode + " -> " + aMapLocation.errorInfo }
                            log { "error code:" + aMapLocation.errorCode }
                            log { "error info:" + aMapLocation.errorInfo }
                            log { "location detail:" + aMapLocation.locationDetail }
                        }
                    }
                })

                // The thread's block ends after this call; the fix arrives later through the
                // listener.
                client.startLocation()
            }
        }

    }

}
