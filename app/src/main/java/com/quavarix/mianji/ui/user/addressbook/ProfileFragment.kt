/*
 * Displays the signed-in user's profile screen, with a header, a VIP entry, settings, an
 * edit-profile shortcut and a share entry with an unread badge. onViewCreated draws the header at
 * once from the user kept in localStore. onResume then asks the server for a fresh profile, saves
 * it locally and redraws the header from the store. The share badge is driven by a boolean in
 * default shared preferences that the share tap clears. Every view helper dereferences view!!, so
 * these methods may only run between onViewCreated and the view's destruction.
 */
package com.quavarix.mianji.ui.user.addressbook

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.passValue
import com.quavarix.mianji.constants.rejectValue
import com.quavarix.mianji.constants.unusedFunctionFlagKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.purchase.activity.PurchaseActivity
import com.quavarix.mianji.ui.user.activity.EditProfileActivity
import com.quavarix.mianji.ui.user.activity.SettingActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.SmoothCornersImageView

import org.jetbrains.anko.support.v4.defaultSharedPreferences
import org.jetbrains.anko.textColor

import rx.android.schedulers.AndroidSchedulers

class ProfileFragment : BaseFragment() {

    ///////////////////////////////////////////////////////////////////////////
    // lifecycles
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The container is passed for layout params only; attachToRoot is false because the
        // fragment manager adds the returned view itself.
        return inflater?.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup views
        setupTitleBar()
        // Listeners are attached once here, because the same views stay in place while
        // bindProfileHeader is called again on later refreshes.
        setupClickListeners()
        // Shows whatever user is already stored locally, so the header has content before the
        // network refresh started in onResume finishes.
        bindProfileHeader()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including returns from the edit, purchase and settings screens
        // this fragment opens, so the header tracks changes made there.
        loadProfile()

        // Recomputed on each resume because tapping the share entry changes the flag it reads.
        updateShareBadge()
    }

    ///////////////////////////////////////////////////////////////////////////
    // views
    ///////////////////////////////////////////////////////////////////////////
    fun updateShareBadge() {
        //updateshare
        view!!.findViewById<View>(R.id.shareUnreadView).visibility = if (!defaultSharedPreferences.getBoolean(unusedFunctionFlagKey, false)) {
            // A missing or false flag hides the dot with INVISIBLE, which keeps its layout space,
            // unlike GONE.
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    fun setupTitleBar() {
        // title
        view!!.findViewById<View>(R.id.titleBarLayout)
                .findViewById<TextView>(R.id.titleTextView).text = getString(R.string.profile)

        // menu
        val editTextView = view!!.findViewById<View>(R.id.titleBarLayout).findViewById<TextView>(R.id.menuTextView)
        editTextView.visibility = View.VISIBLE
        editTextView.text = getString(R.string.edit)
        // Needs an attached activity for ContextCompat to resolve the theme color.
        editTextView.textColor = ContextCompat.getColor(activity, R.color.app_theme_color)
        editTextView.setOnClick {
            EditProfileActivity.start(activity)
        }
    }

    fun bindProfileHeader() {
        // The user can be null, so every field below is read with a safe call; a null nickname
        // leaves the name text empty.
        val user = localStore.getCurrentUser(getRealm())

        // header
        view?.findViewById<View>(R.id.profileHeaderLayout)?.apply {

            findViewById<TextView>(R.id.userNameTextView).text = user?.nickname
            // Format arguments are passed in the order age, zodiac, location to match the string
            // resource.
            findViewById<TextView>(R.id.userInfoTextView).text = getString(R.string.age_and_zodiac_and_location, user?.age, user?.zodiac, user?.location)

            findViewById<SmoothCornersImageView>(R.id.avatarImageView).appLoad(user?.avatarImage, ImageSizeConstants.SQUARE_BIG_SIZE, R.mipmap.default_avatar)

            // 认证状态
            when (user?.avatarCertStatus ?: "") {
                passValue -> {
                    findViewById<ImageView>(R.id.avatarAuthSuccessImageView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.avatarAuthFailureTextView).visibility = View.GONE
                }
                rejectValue -> {
                    findViewById<ImageView>(R.id.avatarAuthSuccessImageView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.avatarAuthFailureTextView).visibility = View.VISIBLE
                }
                else -> {
                    // Any status that matches neither constant hides both the success and failure
                    // indicators.
                    findViewById<ImageView>(R.id.avatarAuthSuccessImageView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.avatarAuthFailureTextView).visibility = View.GONE
                }
            }
        }

        // vip
        view!!.findViewById<TextView>(R.id.vipPurchaseTextView).text = if (user?.vip ?: false) {
            getString(R.string.have_been_vip)
        } else {
            getString(R.string.update_to_vip)
        }
    }

    fun setupClickListeners() {
        // vip
        view!!.findViewById<RelativeLayout>(R.id.vipPurchaseLayout).setOnClick {
            PurchaseActivity.start(activity)
        }

        // 设置
        view!!.findViewById<TextView>(R.id.settingTextView).setOnClick {
            SettingActivity.start(context)
        }

        // edit profile
        view!!.findViewById<View>(R.id.profileHeaderLayout).findViewById<SmoothCornersImageView>(R.id.avatarImageView).setOnClick {
            EditProfileActivity.start(activity)
        }

        // share
        view!!.findViewById<RelativeLayout>(R.id.shareLayout).setOnClick {
            // The flag is cleared before navigating, so the updateShareBadge call on the next
            // resume hides the badge.
            defaultSharedPreferences.edit().putBoolean(unusedFunctionFlagKey, false).apply()
            // stored constants are kept as JSON under "<key>-<class name>"
            val constants = Gson().fromJson(
                    localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                    ConstantsResult::class.java)
            // If no constants JSON is stored, Gson returns null for a null string, so a null URL
            // is passed on to WebViewActivity.
            WebViewActivity.start(activity, constants?.urlPromotion)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////
    fun loadProfile() {
        // ResultToObservable unwraps the service result, and observeOn moves the callbacks to the
        // main thread because they touch views.
        networkStore.userService.userProfileView()
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            localStore.saveRealmModel(result.user)
                        },
                        { error ->
                            bindProfileHeader()
                            ErrorHandler.handle(error)
                        },
                        {
                            bindProfileHeader()
                        }
                )
                .let { addSubscription(it) }
    }

}
