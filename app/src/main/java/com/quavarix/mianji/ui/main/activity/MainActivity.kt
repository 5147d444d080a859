/*
 * Builds the tabbed main screen and starts the session's background work in a fixed order.
 * onCreate wires the pager and the tab views and selects the first tab. It then starts the
 * constants fetch, push registration and a location request, and passes any deep link on last.
 * Only a successful constants fetch caches the constants, posts the sticky ready event and calls
 * startConnector, and the connector starts only if a ticket is stored. Network replies are handed
 * to addSubscription and observed on the main thread, so their callbacks may touch views and the
 * local store.
 */
package com.quavarix.mianji.ui.main.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.device.LocationStore
import com.quavarix.mianji.event.ConstantsReadyEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.main.pager.MainPagerAdapter
import com.quavarix.mianji.util.setOnClick
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import rx.android.schedulers.AndroidSchedulers

/**
 * The main screen: four pages (home, sessions, address book, profile) switched by the bottom tabs.
 * Opening it fetches the server constants, starts the connector, registers for push and asks for
 * the location.
 */
class MainActivity : BaseActivity() {

    /**
     * The started screen becomes the only activity in a fresh task.
     */
    companion object {
        /**
         * Like LoginActivity.start, this clears the task, so the screen that opens it is not left
         * behind. data is a deep link (a push's jumpUrl) handed to handleDeepLink.
         */
        fun start(context: Context, data: Uri? = null) {
            val intent = Intent(context, MainActivity::class.java)
            intent.data = data
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so
            // both flags are set.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * This is lazy so the view lookups run after setContentView. The list order must match the
     * pager's page order, because selectTab uses one index for both.
     */
    val tabViews by lazy { listOf(homeTabView, sessionTabView, addressBookTabView, profileTabView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // All four pages stay alive, so switching tabs does not rebuild them.
        mainViewPager.offscreenPageLimit = 3
        mainViewPager.adapter = MainPagerAdapter(supportFragmentManager)
        tabViews.forEachIndexed { index, tabView ->
            tabView.setOnClick { selectTab(index) }
        }
        // The first tab is selected before any network call, so the home page shows at once.
        selectTab(0)

        // These calls are not chained, and each one reports its own failure.
        loadConstants()
        registerPush()
        LocationStore.requestLocation()
        handleDeepLink(intent.data)
    }

    /**
     * Exactly one tab ends up checked. For example, index 2 checks addressBookTabView and unchecks
     * the other three.
     */
    fun selectTab(index: Int) {
        // Passing false jumps straight to the page with no scroll animation.
        mainViewPager.setCurrentItem(index, false)
        tabViews.forEachIndexed { i, tabView -> tabView.applyCheckedState(i == index) }
    }

    /**
     * Caches the constants where their readers look (putModelAsJson under localStoreConstantsKey),
     * tells the waiting pages, then connects to the connector the constants name.
     */
    fun loadConstants() {
        addSubscription(networkStore.constantsService.fetchConstants()
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ constants ->
                    localStore.putModelAsJson(localStoreConstantsKey, constants)
                    // A sticky post stays on the bus, so pages that register after this still
                    // receive the event.
                    EventBus.getDefault().postSticky(ConstantsReadyEvent())
                    // The connector starts only after the constants are cached, because its host
                    // and port come from them.
                    startConnector(constants)
                }, { e ->
                    ErrorHandler.handle(e, window)
                }))
    }

    /**
     * Reads constants.connector.ipv4 for the host and port, and the stored ticket for the session.
     */
    fun startConnector(constants: ConstantsResult) {
        val ticket = localStore.getString(ticketKey)
        // With no ticket, or an empty one, the connector is not started and nothing is reported.
        if (!ticket.isNullOrEmpty()) {
            GrpcConnectorService.start(this, constants.connector.ipv4.host, constants.connector.ipv4.port, ticket)
        }
    }

    /**
     * The push token goes to the server, which addresses this device's pushes with it.
     */
    fun registerPush() {
        XGPushManager.registerPush(applicationContext, object : XGIOperateCallback {
            override fun onSuccess(data: Any?, flag: Int) {
                // A null callback payload gives a null token, which is skipped by the check below.
                val token = data?.toString()
                if (!token.isNullOrEmpty()) {
                    // A bind failure goes to ErrorHandler without a window, unlike the constants
                    // failure.
                    addSubscription(networkStore.userService.bindPushToken(token)
                            .flatMap(ResultToObservable())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                log { "bind push token success" }
                            }, { e ->
                                ErrorHandler.handle(e)
                            }))
                }
            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                // log is a no-op, so this message is never built.
                log { "register push failure: $errCode $msg" }
            }
        })
    }
}
