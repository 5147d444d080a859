/*
 * Tells the sender that a red envelope was picked up. `start` passes the recipient id, the amount
 * and a match flag, and `onCreate` shows the amount and the recipient's nickname from Realm. The
 * match flag chooses which buttons are visible. It also decides whether leaving posts a sticky
 * `ContinueMatchOrBackMainPageEvent`: the back-to-main button and the system back key post it when
 * the flag is true, but the back-to-match button never does.
 */
package com.quavarix.mianji.ui.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.moneyKey
import com.quavarix.mianji.constants.startFromMatchKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.ContinueMatchOrBackMainPageEvent
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.util.setOnClick
import java.io.Serializable
import org.greenrobot.eventbus.EventBus

class SendRedEnvelopeResultActivity : BaseActivity() {
    companion object {
        fun start(context: Context, userId: String?, money: Float, isStartFromMatch: Boolean?) {
            val intent = Intent(context, SendRedEnvelopeResultActivity::class.java)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(moneyKey, money)
            // `Intent` has no `putExtra` overload for a nullable `Boolean`, so the cast selects
            // the `Serializable` one. A null flag is stored as null, and `getBooleanExtra` later
            // reads it as false.
            intent.putExtra(startFromMatchKey, isStartFromMatch as Serializable?)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_envelope_result)

        (findViewById<View>(R.id.titleBarLayout).findViewById(R.id.titleTextView) as TextView).text = getString(R.string.pay_info)

        // Looks up the user whose id was passed in the intent; null when the id is missing or empty
        val realm = getRealm()
        val userId = intent.getStringExtra(userIdKey)
        val userModel = if (userId.isNullOrEmpty()) null else realm.where(UserModel::class.java).equalTo("id", userId)?.findFirst()
        (findViewById(R.id.moneyTextView) as TextView).text = getString(R.string.number_yuan, intent.getFloatExtra(moneyKey, 0F))
        (findViewById(R.id.messageTextView) as TextView).text = getString(R.string.someone_have_got_your_red_envelope, userModel?.nickname)

        // Exactly one set of buttons is visible: the two match-flow buttons when the flag is true,
        // and otherwise only the plain back button.
        if (intent.getBooleanExtra(startFromMatchKey, false)) {
            (findViewById(R.id.backToMainButton) as Button).visibility = View.VISIBLE
            (findViewById(R.id.backToMatchButton) as Button).visibility = View.VISIBLE
            (findViewById(R.id.backButton) as Button).visibility = View.INVISIBLE
        } else {
            (findViewById(R.id.backToMainButton) as Button).visibility = View.INVISIBLE
            (findViewById(R.id.backToMatchButton) as Button).visibility = View.INVISIBLE
            (findViewById(R.id.backButton) as Button).visibility = View.VISIBLE
        }

        (findViewById(R.id.backToMainButton) as Button).setOnClick {
            // `postSticky` keeps the event held in `EventBus` after it is posted, so a subscriber
            // that registers after this screen finishes still receives it.
            EventBus.getDefault().postSticky(ContinueMatchOrBackMainPageEvent())
            finish()
        }

        (findViewById(R.id.backToMatchButton) as Button).setOnClick {
            // This closes the screen without posting the event, which is the only difference from
            // the back-to-main button.
            finish()
        }

        (findViewById(R.id.backButton) as Button).setOnClick {
            finish()
        }
    }

    override fun onBackPressed() {
        // This matches the back-to-main button, so pressing the system back key after a match
        // posts the same event before the screen closes.
        if (intent.getBooleanExtra(startFromMatchKey, false))
            EventBus.getDefault().postSticky(ContinueMatchOrBackMainPageEvent())
        super.onBackPressed()
    }
}
