package com.quavarix.mianji.ui.chat.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.rejectValue
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.ConstantsReadyEvent
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.match.activity.MatchActivity
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip

class RecentSessionFragment : BaseFragment() {

    val localUser: UserModel? by lazy {
        localStore.getCurrentUser(getRealm())
    }

    val startMatchConfirmDialog: AppDialog by lazy {
        AppDialog.from(activity.window)
                .withContentLayout(R.layout.layout_confirm_dialog)
                .bindEvents(mutableMapOf(
                        R.id.confirmButton to { dialog: AppDialog -> dialog.dismiss() }
                ))
                .bindTexts(mutableMapOf(
                        R.id.titleTextView to getString(R.string.avatar_cert_state_not_pass_for_match)
                ))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_recently_session, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadHomePageProperties()
        initMatchButton()
        initTitleBar()
    }

    fun initTitleBar() {
        view!!.findViewById<View>(R.id.titleBarLayout)
                .findViewById<ImageView>(R.id.iconImageView)
                .setImageResource(R.mipmap.app_title_icon)
        view!!.findViewById<View>(R.id.titleBarLayout)
                .findViewById<ImageView>(R.id.closeImageView)
                .visibility = View.INVISIBLE
    }

    fun initMatchButton() {
        view!!.findViewById<RelativeLayout>(R.id.matchButton).setOnClick({
            if (localUser?.avatarCertStatus != rejectValue) {
                MatchActivity.start(activity)
            } else {
                startMatchConfirmDialog.attachToParent()
            }
        })
    }

    fun loadHomePageProperties() {
        // Cached constants are stored as JSON under "<prefix>-<class name>"
        Gson().fromJson(localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                ConstantsResult::class.java)
                ?.homePageProperties
                ?.let {
                    view!!.findViewById<ImageView>(R.id.homePageImageView)
                            .appLoad(it.image.getUrlList(it.image.width, it.image.height), it.image.stableKey)
                    val bgDrawable = GradientDrawable()
                    bgDrawable.setColor(Color.parseColor(it.buttonBackgroundColor))
                    bgDrawable.cornerRadius = activity.dip(100f).toFloat()
                    view!!.findViewById<RelativeLayout>(R.id.matchButton).setBackgroundDrawable(bgDrawable)
                    view!!.findViewById<TextView>(R.id.userCountTextView).setTextColor(Color.parseColor(it.userCountColor))
                    view!!.findViewById<TextView>(R.id.userCountTextView).text = getString(R.string.online_count, it.userCount)
                }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: ConstantsReadyEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        loadHomePageProperties()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
