package com.quavarix.mianji.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quavarix.mianji.constants.downloadIdKey
import com.quavarix.mianji.constants.newVersionNameKey
import com.quavarix.mianji.event.InstallApkEvent
import com.quavarix.mianji.util.StoragePaths
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.defaultSharedPreferences
import java.io.File

/**
 * 检查版本系统回调下载完成事件
 * 继而通知安装
 */
class DownLoadNewVersionCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The defaults -1 and -2 differ, so a broadcast lacking an id never matches when no id was
        // saved.
        val downloadId = context.defaultSharedPreferences.getLong(downloadIdKey, -2)
        if(completeDownloadId == downloadId){
            val newVersionName=context.defaultSharedPreferences.getString(newVersionNameKey,"")
            val downloadDirectory=StoragePaths.downloadDirectory()
                // With an empty saved name or no download directory, nothing is posted.
                if(!newVersionName.isNullOrEmpty() && downloadDirectory != null){
                    EventBus.getDefault().post(InstallApkEvent("file://${downloadDirectory.path}${File.separator}${newVersionName}"))
                }

        }
    }
}
