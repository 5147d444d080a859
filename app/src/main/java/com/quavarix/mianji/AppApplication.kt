/*
 * Sets up process-wide state. The companion keeps a static reference to this instance, which
 * onCreate stores before anything else. Crash reporting and the per-user Realm configuration are
 * set up only in the main process. The class also holds a lazily built cache, one message handler
 * shared by every RTC engine, and a map that caches engines by key.
 */
package com.quavarix.mianji

import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.framework.migration.ChatMessageMigration
import com.quavarix.mianji.framework.share.ShareBuilder
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.ui.video.activity.MessageHandler
import io.agora.rtc.RtcEngine
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jetbrains.anko.activityManager

class AppApplication : MultiDexApplication(), LoggerTagged {
    override val loggerTag: String get() = LoggerTagged.tagOf(this)

    var dataReady = false

    var currentShare: ShareBuilder? = null

    /**
     * Created on first access, which initDatabase triggers when it runs in the main process.
     */
    val localStore: AppCache by lazy { AppCache() }
    val engines = mutableMapOf<String, RtcEngine>()
    override fun onCreate() {
        super.onCreate()
        // Runs before the main-process check, so instance is available in every process.
        init(this)
        if (isMainProcess()) {
            Fabric.with(this, Crashlytics())

            initDatabase()
        }

    }
    /**
     * Needs the current user id already stored in localStore. When that id is null or empty, no
     * default Realm configuration is set.
     */
    fun initDatabase() {
        val userId = localStore.getString(currentUserIdKey)
        if (!userId.isNullOrEmpty()) {
            // Each user gets a separate database file: user id abc gives abc.realm. The migration
            // upgrades files written under older schema versions to version 2.
            Realm.setDefaultConfiguration(
                RealmConfiguration.Builder(this)
                    .schemaVersion(2L)
                    .name("$userId.realm")
                    .migration(ChatMessageMigration())
                    .build()
            )
        } else {
            log { "can not init data base without current user id" }
        }
    }
    // True only in the app's own main process, not in secondary processes
    private fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()

        activityManager.runningAppProcesses.forEach{
            if(it.pid == pid && it.processName == packageName) return true
        }

        return false
    }
    companion object {
        private lateinit var application: AppApplication

        private fun requireInstance() = application

        /**
         * Forwards to the lateinit field, so reading it before onCreate has called init throws.
         */
        val instance: AppApplication get() = requireInstance()

        private fun init(app: AppApplication) {
            application = app
        }


    }
    /**
     * Built once and passed to every engine that getOrCreateEngine creates, so all engines report
     * to the same handler.
     */
    val rtcMessageHandler: MessageHandler by lazy {
        MessageHandler()
    }

// One engine per key, created on first use
fun getOrCreateEngine(key:String): RtcEngine?{
    var engine = engines[key]
    if(engine == null) {
        val rtc = RtcEngine.create(this, key, rtcMessageHandler)
        rtc.setVideoProfile(41)
        engine = rtc
        // Cached only after create and setVideoProfile return, so later calls with this key reuse
        // this engine.
        engines.put(key, rtc)
    }
    return engine
}


}
