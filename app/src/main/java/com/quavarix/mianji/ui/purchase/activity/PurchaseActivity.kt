/*
 * Shows the VIP purchase screen: an optional web page taken from cached server config, a list of
 * purchase options fetched from the billing service, and a button that pays for the selected
 * option through Alipay. loadPurchases fills the adapter and preselects the first option. The
 * adapter's click listener moves the selection, and selectedPurchase is the shared state that the
 * purchase button reads. startPayment runs order creation, the Alipay SDK call, a delayed result
 * check and a status toast as one Rx chain delivered on the main thread, and errors in either
 * chain go to ErrorHandler.
 */
package com.quavarix.mianji.ui.purchase.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.a.a.a.b.webview.WebViewFragment
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.closed
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.orderSuccess
import com.quavarix.mianji.constants.unpaid
import com.quavarix.mianji.constants.waitingForConfirm
import com.quavarix.mianji.data.billing.model.AlipayResultModel
import com.quavarix.mianji.data.billing.model.PurchaseModel
import com.quavarix.mianji.data.billing.result.AlipayOrderResult
import com.quavarix.mianji.data.billing.result.AlipayResult
import com.quavarix.mianji.data.billing.result.PurchaseResult
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.framework.crypto.AesCipher
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.purchase.adapter.PurchaseAdapter
import com.quavarix.mianji.util.setOnClick
import org.jetbrains.anko.toast
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class PurchaseActivity : BaseActivity() {

    /**
     * Created lazily so that setupViews, the click listener and loadPurchases all share one
     * adapter instance.
     */
    val purchaseAdapter by lazy { PurchaseAdapter() }

    /**
     * The option the purchase button pays for. It is null until loadPurchases delivers a list.
     */
    var selectedPurchase: PurchaseModel? = null

    /**
     * setupViews installs the click listener and attaches the adapter before loadPurchases starts
     * filling it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        setContentView(R.layout.activity_purchase)
        setupViews()
        setupButtons()
        loadPurchases()
    }

    /**
     * Reads the cached ConstantsResult JSON from shared preferences. When the key is missing,
     * getString yields null and Gson returns null, so the web section is skipped, as it also is
     * when urlVip is null.
     */
    fun setupViews() {
        // configuration
        val webConfig = Gson().fromJson(localStore.defaultSharedPreferences
                .getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                ConstantsResult::class.java)
        webConfig?.let {
            it.urlVip?.let {
                val webViewFragment = WebViewFragment.FACTORY.newInstance(it)
                supportFragmentManager.beginTransaction()
                        .add(R.id.webContainerLayout, webViewFragment)
                        .commit()
            }
        }

        // title
        val titleBarLayout = findViewById<View>(R.id.titleBarLayout)!!
        val backImageView = titleBarLayout.findViewById<ImageView>(R.id.backImageView)!!
        backImageView.setImageResource(R.mipmap.back_chevron)
        val titleTextView = titleBarLayout.findViewById<TextView>(R.id.titleTextView)!!
        titleTextView.text = getString(R.string.yijian_vip)

        // purchase list
        purchaseAdapter.holderConfig.clickListener = { model ->
            if (model is PurchaseModel) {
                // Unchecks the previous choice before checking the new one, so at most one row is
                // checked. Tapping the row that is already selected leaves it selected.
                // notifyDataSetChanged redraws every row because both the old and the new row
                // change.
                this.selectedPurchase?.let { it.checked = false }
                model.checked = true
                this.selectedPurchase = model
                this.purchaseAdapter.notifyDataSetChanged()
            }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.purchaseRecyclerView)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = purchaseAdapter
    }

    fun setupButtons() {
        // backLayout
        val backLayout = findViewById<View>(R.id.titleBarLayout)!!
                .findViewById<RelativeLayout>(R.id.backLayout)!!
        backLayout.setOnClick() { finish() }

        // purchaseButton
        val purchaseButton = findViewById<Button>(R.id.purchaseButton)
        // Does nothing while no option is selected, for example before the purchase list has
        // loaded.
        purchaseButton.setOnClick {
            this.selectedPurchase?.let { purchaseModel ->
                startPayment(purchaseModel)
            }
        }
    }

    fun loadPurchases() {
        val subscription = networkStore.billingService.getVipInfo()
                .flatMap(ResultToObservable<PurchaseResult>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The first option becomes the default selection, so the list must hold at
                    // least one entry.
                    val purchaseModel = it.list[0]
                    purchaseModel.checked = true
                    this@PurchaseActivity.selectedPurchase = purchaseModel
                    this.purchaseAdapter.items.addAll(it.list)
                    this.purchaseAdapter.notifyDataSetChanged()
                }, { ErrorHandler.handle(it) })
        addSubscription(subscription)
    }

    fun startPayment(purchase: PurchaseModel) {
        val subscription = networkStore.billingService.createAlipayVipOrder(purchase.id)
                .flatMap(ResultToObservable<AlipayOrderResult>())
                .flatMap {
                    // PayTask.pay is a blocking call that returns the SDK's result string. That
                    // string is paired with the server order id so the next step can query that
                    // order.
                    val data = PayTask(this).pay(it.preOrder.payInfo, true)
                    log{ data }
                    Observable.just(AlipayResultModel(data, it.preOrder.orderId))
                }
                // wait before querying the order result
                .flatMap {
                    // Blocks the thread delivering this item for 3000 ms.
                    Thread.sleep(3000)
                    // The raw Alipay result is AES-encrypted, then Base64-encoded with DEFAULT
                    // flags, which wrap lines, and sent together with the order id.
                    networkStore.billingService.checkAlipayResult(it.orderId, Base64.encodeToString(AesCipher.encrypt(it.data), Base64.DEFAULT))
                }
                .flatMap(ResultToObservable<AlipayResult>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val status = it.order.status
                    // Maps the server's order status to a toast. Any value other than the four
                    // known constants is reported as a failure.
                    when(status) {
                        orderSuccess -> toast("支付成功")
                        closed -> toast("支付关闭")
                        unpaid -> toast("支付取消")
                        waitingForConfirm -> toast("等待确认")
                        else -> toast("支付失败")
                    }
                }, { ErrorHandler.handle(it) })
        addSubscription(subscription)
    }

    /**
     * Entry point for other screens. It launches the activity and applies the right-in/left-out
     * animation through BaseActivity.pendingTransition.
     */
    companion object PurchaseActivityCompanion {
        fun start(context: Context) {
            context.startActivity(Intent(context, PurchaseActivity::class.java))
            BaseActivity.pendingTransition(context, R.anim.right_in, R.anim.left_out)
        }
    }
}
