/*
 * Shows a web view fragment for a URL handed over through the intent. start stores the URL under
 * webUrlKey, launches the activity and plays its animation pair. onCreate reads that extra back to
 * build the fragment, and the back image finishes the activity.
 */
package com.quavarix.mianji.ui.web.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.a.a.a.b.webview.WebViewFragment
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.ui.BaseActivity
import org.jetbrains.anko.onClick

class WebViewActivity : BaseActivity() {
    companion object {
        fun start(context: Context, url: String?) {
            // A null or empty URL launches nothing and plays no transition.
            if (url != null && url.isNotEmpty()) {
                context.run {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra(webUrlKey, url)
                    startActivity(intent)
                    BaseActivity.pendingTransition(this, R.anim.right_in, R.anim.left_out)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_wrapper)
        // This is the mirror image of the right_in/left_out pair that start applies.
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        // A restored state already holds the fragment.
        if (savedInstanceState == null) showWebFragment()
        setupBackButton()
    }

    fun showWebFragment() {
        // The fragment is added into fragmentContainerLayout with whatever string the intent holds
        // under webUrlKey.
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainerLayout, WebViewFragment.FACTORY.newInstance(intent.getStringExtra(webUrlKey))).commit()
    }

    fun setupBackButton() {
        findViewById<ImageView>(R.id.backImageView).onClick {
            finish()
        }
    }

}
