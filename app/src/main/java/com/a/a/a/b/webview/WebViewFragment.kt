/*
 * Shows the page whose address arrives in the fragment arguments in a WebView, after replacing all
 * cookies with a ticket cookie for that address. A link the page follows goes to the hosting
 * activity as a deep link when its scheme equals appName; otherwise it loads in the same view.
 * Downloads go to an external viewer. A chrome client drives the progress indicator and the title,
 * and handles image picking: it stores the page's callback, and onActivityResult later answers it.
 * The WebView is paused and resumed along with the fragment.
 */
package com.a.a.a.b.webview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.appName
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.web.activity.WebViewActivity

class WebViewFragment : BaseFragment() {
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until
     * onActivityResult, which clears it after answering so it is called at most once.
     */
    private var filePathCallback : ValueCallback<Array<Uri>>? = null

    /**
     * Request code that onActivityResult checks to recognise the image picker's result.
     */
    val fileChooserRequestCode = 1

    companion object FACTORY {
        /**
         * onViewCreated reads the address back from webUrlKey, so the fragment must be built here
         * or given the same argument.
         */
        fun newInstance(url: String): WebViewFragment {
            val webViewFragment = WebViewFragment()
            val bundle = Bundle()
            bundle.putString(webUrlKey, url)
            webViewFragment.arguments = bundle
            return webViewFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cookie is set before the loadUrl at the end of this method, so the first request
        // already carries the ticket.
        val url: String = arguments.getString(webUrlKey)
        syncCookies(url)

        view!!.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                log(this@WebViewFragment) { "uri:$url" }
                // A null or empty address gives a null uri, so the scheme comparison fails and the
                // else branch runs.
                val uri = if (url.isNullOrEmpty()) null else Uri.parse(url)
                // An address whose scheme equals appName never loads in the page; the activity
                // handles it instead.
                if (appName == uri?.scheme) {
                    (activity as BaseActivity).handleDeepLink(uri)
                } else {
                    view?.loadUrl(url)
                }

                // Returning true tells the WebView that this method has already handled the
                // navigation in either branch.
                return true
            }
        }

        view!!.findViewById<WebView>(R.id.webView).setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                // The file is not fetched inside the page; its address is opened with ACTION_VIEW
                // so another app handles it.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        })

        view!!.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Nothing changes while the fragment is hidden. Each update shows the progress
                // layout and 100 hides it, so updates of 10, 60 and 100 leave it invisible.
                if (this@WebViewFragment.isVisible) {
                    this@WebViewFragment.view!!.findViewById<View>(R.id.loadingLayout).findViewById<RelativeLayout>(R.id.progressLayout).visibility = View.VISIBLE

                    if (newProgress == 100) {
                        this@WebViewFragment.view!!.findViewById<View>(R.id.loadingLayout).findViewById<RelativeLayout>(R.id.progressLayout).visibility = View.INVISIBLE
                    }
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The title is written only when the host is a WebViewActivity, which has the
                // titleTextView.
                if (this@WebViewFragment.isVisible && activity is WebViewActivity) {
                    activity!!.findViewById<TextView>(R.id.titleTextView).text = title
                }
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // The callback is kept for onActivityResult, and returning true tells the WebView
                // that a chooser is being shown.
                this@WebViewFragment.filePathCallback = filePathCallback
                val i = Intent(Intent.ACTION_PICK)
                i.type = "image/*"
                this@WebViewFragment.startActivityForResult(i, fileChooserRequestCode)
                return true
            }
        }

        view!!.findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    fun syncCookies(url: String) {
        CookieSyncManager.createInstance(activity)
        val cookieManager = CookieManager.getInstance()
        // Existing cookies are removed first, so the ticket cookie is the only one the page gets.
        cookieManager.removeAllCookie()
        // 设置 cookie
        cookieManager.setCookie(url, "t=${localStore.getString(ticketKey)}")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log(this) { "requestCode:$requestCode , resultCode$resultCode" }
        if (requestCode == fileChooserRequestCode) {
            uploadMessage?.let {
                it.onReceiveValue(data?.data)
            }
            uploadMessage = null

            // A picked image is sent as a one-element array; a cancelled picker without data sends
            // an empty array, so the page still gets an answer.
            filePathCallback?.onReceiveValue(data?.data?.let { arrayOf(it) } ?: arrayOf())
            filePathCallback = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Keeps the WebView's own paused state in step with the fragment; onPause below does the
        // reverse.
        view!!.findViewById<WebView>(R.id.webView).onResume()
    }


    override fun onPause() {
        super.onPause()
        view!!.findViewById<WebView>(R.id.webView).onPause()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
