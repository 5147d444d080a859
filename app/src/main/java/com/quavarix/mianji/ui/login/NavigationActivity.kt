/*
 * Splash screen that fetches a guid and stores it in the SharedPreferences file named by domain.
 * One second after creation it opens LoginActivity when no ticket is stored, or MainActivity with
 * the launch intent's data otherwise. The guid request and the delay run independently, so
 * navigation does not wait for the guid.
 */
package com.quavarix.mianji.ui.login

import android.content.Context
import android.os.Bundle
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.domain
import com.quavarix.mianji.constants.guidKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.main.activity.MainActivity
import kotlinx.android.synthetic.main.activity_navigation.*

class NavigationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        networkStore.userService
                .fetchGuid()
                .flatMap(ResultToObservable())
                .subscribe({ result ->
                    log(this) { "get guid success" }
                    getSharedPreferences(domain, Context.MODE_PRIVATE).edit().putString(guidKey, result.guid).apply()
                },
                        { e ->
                            log(this) { "get guid failure" }
                        })
        // Posting to the logo view runs the check on the main thread after 1000 ms.
        logoImageView.postDelayed({
            val ticket = localStore.getString(ticketKey)
            // A null ticket and an empty ticket both count as logged out.
            if (ticket.isNullOrEmpty()) {
                LoginActivity.Launcher.start(this)
            } else {
                MainActivity.start(this, intent.data)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }, 1000)
    }
}
