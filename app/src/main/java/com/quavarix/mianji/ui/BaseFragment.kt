/*
 * Fragment counterpart of the base activity: it listens on the default EventBus only between
 * onResume and onPause, and it ties a lazily opened Realm and a CompositeSubscription to the
 * view's lifetime, releasing both in onDestroyView. Because a fragment's view can be created again
 * after being destroyed, onCreateView swaps in a new composite so that new subscriptions are not
 * cancelled at once.
 */
package com.quavarix.mianji.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.event.DefaultEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.network.NetworkModule
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Subscription
import rx.subscriptions.CompositeSubscription

open class BaseFragment : Fragment(), LoggerTagged {
    override val loggerTag: String
        get() = LoggerTagged.tagOf(this)

    private var realm: Realm? = null

    val networkStore by lazy { NetworkModule() }

    val localStore by lazy { AppCache() }

    private var subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An unsubscribed CompositeSubscription would cancel anything added to it immediately, so
        // a view recreated after onDestroyView needs a fresh one.
        if (subscriptions.isUnsubscribed) {
            subscriptions = CompositeSubscription()
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onDestroyView() {
        realm?.close()
        subscriptions.unsubscribe()
        super.onDestroyView()
    }

    fun addSubscription(subscription: Subscription) {
        subscriptions.add(subscription)
    }

    /**
     * An empty DefaultEvent handler; because it exists, EventBus.register in onResume finds a
     * subscriber method even for subclasses that declare none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DefaultEvent) {

    }

    fun getRealm(): Realm {
        // Reopens the default instance when the cached one is missing or was closed by
        // onDestroyView.
        realm = if (realm?.isClosed ?: true) {
            Realm.getDefaultInstance()
        } else {
            realm!!
        }
        return realm!!
    }
}
