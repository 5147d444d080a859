/*
 * Turns a past epoch-millisecond timestamp into a localized relative label. It picks the unit from
 * Joda-Time counts and reads the strings through the application instance.
 */
package com.quavarix.mianji.device

import android.text.format.DateUtils
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.DateTime

class TimeAgoUtils {
    companion object {
        /**
         * 格式化消逝的時間
         */
        fun formatTimeAgo(time: Long): String {
            val now = System.currentTimeMillis()
            // Elapsed milliseconds. A future timestamp gives a negative value, which lands in the
            // seconds branch.
            val ms = now - time

            // Under one minute the label shows whole seconds, so 45,500 ms gives 45.
            if (ms < 60 * 1000) {
                return AppApplication.instance.getString(R.string.some_seconds_ago, ms / 1000)
            } else {
                val startTime = DateTime(time)
                val endTime = DateTime(now)

                val minutes = Minutes.minutesBetween(startTime, endTime).minutes
                // Joda-Time counts only complete units between the instants, so 23h59m gives 0
                // days and 23 hours.
                val days = Days.daysBetween(startTime, endTime).days
                val hours = Hours.hoursBetween(startTime, endTime).hours

                // Within the first day, minutes are shown until a full hour passes, so 90 minutes
                // reports 1 hour.
                if (days < 1) {
                    if (hours < 1) {
                        return AppApplication.instance.getString(R.string.some_minutes_ago, minutes)
                    } else {
                        return AppApplication.instance.getString(R.string.some_hours_ago, hours)
                    }
                } else if (days == 1) {
                    return AppApplication.instance.getString(R.string.yesterday)
                } else {
                    // Two or more full days fall back to the platform's localized date, with no
                    // time of day.
                    return DateUtils.formatDateTime(AppApplication.instance, time,
                            DateUtils.FORMAT_SHOW_DATE)
                }
            }
        }
    }
}
