/*
 * Shows a red envelope the user has received. The companion `start` puts a user id, an amount and
 * an optional message into the intent, and `onCreate` reads them back to fill the screen. The
 * sender is looked up lazily in Realm by that id, and the current user comes from `localStore`.
 * Both supply the avatars and the greeting text. The start-chat button passes the sender's id to
 * `ChatActivity` and closes this screen.
 */
package com.quavarix.mianji.ui.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.constants.redEnvelopeAmountKey
import com.quavarix.mianji.constants.redEnvelopeShowMessageKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.SmoothCornersImageView

class GetRedEnvelopeActivity : BaseActivity() {
    companion object {
        /**
         * `money` defaults to 0f and `message` to null, which are the same values `onCreate` falls
         * back to, so callers may leave out both.
         */
        fun start(context: Context, userId: String?, money: Float = 0f, message: String? = null) {
            val intent = Intent(context, GetRedEnvelopeActivity::class.java)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(redEnvelopeAmountKey, money)
            intent.putExtra(redEnvelopeShowMessageKey, message)
            context.startActivity(intent)
            // This runs right after `startActivity` so that the opening animation applies to this
            // launch; `onCreate` passes the reverse pair, `left_in` and `right_out`, to
            // `setPendingTransition`.
            BaseActivity.pendingTransition(context, R.anim.right_in, R.anim.left_out)
        }
    }

    // Looks up the user whose id was passed in the intent; null when the id is missing or empty
    private val remoteUserLazy = lazy {
        // Because this is lazy, the query runs on the first read of `remoteUser` inside
        // `onCreate`. Its result is then reused by the avatar, the greeting text and the chat
        // button.
        val realm = getRealm()
        val userId = intent.getStringExtra(userIdKey)
        if (userId.isNullOrEmpty()) null else realm.where(UserModel::class.java).equalTo("id", userId)?.findFirst()
    }

    val remoteUser by remoteUserLazy

    private val localUserLazy = lazy {
        localStore.getCurrentUser(getRealm())
    }

    val localUser by localUserLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setPendingTransition(R.anim.left_in, R.anim.right_out)

        setContentView(R.layout.activity_get_red_packet)

        val pageTitleBar = findViewById<View>(R.id.titleBarLayout)
        (pageTitleBar.findViewById(R.id.closeImageView) as ImageView).setOnClick {
            finish()
        }

        (findViewById(R.id.startChatButton) as Button).setOnClick {
            // `remoteUser` may be null, so a null id can reach `ChatActivity` here.
            ChatActivity.start(this, remoteUser?.id)
            finish()
        }

        (findViewById(R.id.localUserAvatarImageView) as SmoothCornersImageView).appLoad(localUser?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)
        (findViewById(R.id.remoteUserAvatarImageView) as SmoothCornersImageView).appLoad(remoteUser?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)

        (findViewById(R.id.infoTextView) as TextView).text = getString(R.string.someone_make_friend_with_you, remoteUser?.nickname)

        (findViewById(R.id.moneyTextView) as TextView).text = intent.getFloatExtra(redEnvelopeAmountKey, 0F).toString()

        val message = intent.getStringExtra(redEnvelopeShowMessageKey)
        // `INVISIBLE` rather than `GONE` keeps the space of the message area, so the layout does
        // not shift when no message was sent.
        if (message.isNullOrEmpty()) {
            (findViewById(R.id.messageLayout) as RelativeLayout).visibility = View.INVISIBLE
        } else {
            (findViewById(R.id.messageTextView) as TextView).text = message
        }
    }
}
