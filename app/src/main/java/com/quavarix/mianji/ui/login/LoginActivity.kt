/*
 * Login screen with a guide ViewPager and page indicators, underlined links to the terms and
 * privacy pages, and a button that sends a WeChat SendAuth request. The result arrives as a sticky
 * WXEntryResultEvent on the main thread. Its code is exchanged through connectWeixin, the ticket
 * and user id are stored, the database is initialised and the user is saved before MainActivity
 * starts. A progress layout covers the wait and is hidden on each failure path. The Launcher
 * clears the task so that login becomes the only activity.
 */
package com.quavarix.mianji.ui.login

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import com.tencent.mm.sdk.modelmsg.SendAuth
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.constants.oauthTag
import com.quavarix.mianji.constants.privacyPolicyUrl
import com.quavarix.mianji.constants.scope
import com.quavarix.mianji.constants.termsOfServiceUrl
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.event.WXEntryResultEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.login.guide.GuidePagerAdapter
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.setOnClick
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.android.schedulers.AndroidSchedulers

class LoginActivity : BaseActivity() {

    /**
     * Holds the indicator that is currently visible, so onPageSelected can hide it before pointing
     * it at the new page's indicator. This keeps only one indicator shown.
     */
    var checkIndicatorView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupIndicatorsAndPager()
        styleLinkTextViews()
        bindLinkClicks()
    }

    /** 点击链接的下划线 */
    fun styleLinkTextViews() {
        // Assigning flags replaces every existing paint flag rather than adding one, which is why
        // anti-aliasing is switched back on right after.
        termOfServiceTextView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        termOfServiceTextView.paint.isAntiAlias = true
        privacyPolicyTextView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        privacyPolicyTextView.paint.isAntiAlias = true
    }

    /** 绑定点击事件 */
    fun bindLinkClicks() {

        startLoginButton.setOnClick {
            // The progress layout is shown before the auth request is sent; only the failure paths
            // of onEvent (no code, or a failed connect) hide it again.
            loadingLayout.findViewById<View>(R.id.progressLayout).visibility = View.VISIBLE
            val req = SendAuth.Req();
            req.scope = scope
            req.state = oauthTag
            networkStore.wxApi.sendReq(req);
        }
        termOfServiceTextView.setOnClick {
            WebViewActivity.start(this, termsOfServiceUrl)
        }
        privacyPolicyTextView.setOnClick {
            WebViewActivity.start(this, privacyPolicyUrl)
        }
    }

    /** 使用ViewPager组织引导页 */
    fun setupIndicatorsAndPager() {
        // 第一个指示器
        checkIndicatorView = firstIndicatorLayout.findViewById<View>(R.id.indicatorView)
        checkIndicatorView?.visibility = View.VISIBLE
        firstIndicatorLayout.findViewById<View>(R.id.indicatorView).setBackgroundResource(R.drawable.shape_theme_color_corner_btn)

        // 设置ViewPager
        guideViewPager.visibility = View.VISIBLE
        guideViewPager.adapter = GuidePagerAdapter(supportFragmentManager)
        guideViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            /** 改变当前的指示器的状态
             * */
            override fun onPageSelected(pos: Int) {
                checkIndicatorView?.visibility = View.INVISIBLE

                // The pos value indexes indicatorLayout's children, so the layout needs one child
                // per guide page, each containing an indicatorView. Otherwise getChildAt returns
                // null and this line throws.
                checkIndicatorView = indicatorLayout.getChildAt(pos).findViewById<View>(R.id.indicatorView)
                checkIndicatorView?.visibility = View.VISIBLE
            }

        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: WXEntryResultEvent) {
        // Clearing the sticky events means this result is handled only once and is not redelivered
        // later. It also drops any other sticky event on the default bus.
        EventBus.getDefault().removeAllStickyEvents()
        // Without a code (a cancelled or denied authorization) no connect request is made, and
        // the progress layout is hidden so the user can try again.
        if (event.code == null) loadingLayout.findViewById<View>(R.id.progressLayout).visibility = View.INVISIBLE
        event.code?.let { code ->
            log(this) { "code received" }

            // The response passes through ResultToObservable and is then observed on the main
            // thread, because both callbacks touch views and start activities.
            networkStore.loginService.connectWeixin(code)
                    .flatMap(ResultToObservable())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        log(this) { "wx connect success" }
                        // NavigationActivity later checks this stored ticket to decide whether to
                        // skip login.
                        localStore.putString(ticketKey, result.ticket)
                        localStore.putString(currentUserIdKey, result.user.id)
                        AppApplication.instance.initDatabase()
                        // The user model is saved only after initDatabase has run.
                        localStore.saveRealmModel(result.user)
                        MainActivity.start(this)
                    }, { e ->
                        ErrorHandler.handle(e)
                        // Hiding the progress layout after an error leaves the login button usable
                        // for another attempt.
                        loadingLayout.findViewById<View>(R.id.progressLayout).visibility = View.INVISIBLE
                    })
        }
    }

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK. Together
            // they remove every existing activity in the task, so pressing back from login does
            // not return to earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            BaseActivity.pendingTransition(context, R.anim.fade_in, R.anim.fade_out)
        }
    }

}
