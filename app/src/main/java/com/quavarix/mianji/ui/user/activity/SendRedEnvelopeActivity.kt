/*
 * Lets the user send a paid red envelope to another user. It picks or accepts an amount within
 * configured bounds, creates an Alipay order on the server, runs the Alipay pay task, and then
 * asks the server to confirm the payment. Configuration is parsed lazily from a JSON string in
 * shared preferences, and the recipient is looked up in Realm by the id passed to start. The
 * amount field is shared state: refreshCountText and the custom dialog's confirm handler write it,
 * and the pay button reads it when it creates the order.
 */
package com.quavarix.mianji.ui.user.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.closed
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.orderSuccess
import com.quavarix.mianji.constants.startFromMatchKey
import com.quavarix.mianji.constants.unpaid
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.constants.waitingForConfirm
import com.quavarix.mianji.data.billing.model.AlipayResultModel
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.framework.crypto.AesCipher
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog

import java.io.Serializable
import java.util.Random

import org.jetbrains.anko.toast

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * 发红包/ Send red envelope
 *
 * * data:
 *  * User id key
 *  * record from match flag key
 */
class SendRedEnvelopeActivity : BaseActivity() {
    /**
     * Casting fromMatch to Serializable picks the Serializable overload of putExtra, so a null
     * flag can still be stored; the pay success path reads it back with getBooleanExtra,
     * defaulting to false.
     */
    companion object SendRedEnvelopeStarter {
        fun start(context: Context, userId: String?, fromMatch: Boolean? = false) {
            val intent = Intent(context, SendRedEnvelopeActivity::class.java)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(startFromMatchKey, fromMatch as Serializable?)
            context.startActivity(intent)
        }
    }

    // 应用配置
    val constants: ConstantsResult? by lazy { Gson().fromJson(localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null), ConstantsResult::class.java) }
    // 红包金额 RedEnvelope amount
    var amount = -1F
    // 对方用户 Remote user
    val remoteUser: UserModel? by lazy {
        // A missing or empty id gives a null recipient without touching Realm; the send button
        // does nothing while remoteUser is null.
        val id = intent.getStringExtra(userIdKey)
        if (id.isNullOrEmpty()) {
            null
        } else {
            // Takes the first Realm match for the id, or null if there is none.
            getRealm().where(UserModel::class.java).equalTo("id", id)?.findFirst()
        }
    }
    // 金额范围文本 Fixed text for showing money range
    val contentMap: Map<Int, String> by lazy {
        // When constants is null, both range arguments passed to the string format are null.
        mutableMapOf(
                R.id.customRedEnvelopeRangeTextView to getString(
                        R.string.money_range,
                        constants?.redEnvelopeMinValue,
                        constants?.redEnvelopeMaxValue
                )
        )
    }
    // 红包数量选取对话框 Red envelope count picker (打开自定义红包对话框按钮 Button to open this dialog)
    val customRedEnvelopeDialog: AppDialog by lazy {
        // The dialog is built on first open and the same instance is reused later, with texts from
        // contentMap and handlers from eventMap bound by view id.
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_set_red_envelope_count)
                .bindTexts(contentMap)
                .bindEvents(eventMap)
    }

    // 事件方法
    val eventMap: Map<Int, (AppDialog) -> Unit> by lazy {
        mutableMapOf<Int, (AppDialog) -> Unit>(
                R.id.cancelButton to { appDialog ->
                    appDialog.dismiss()
                },
                R.id.confirmButton to { appDialog ->
                    val editRedEnvelopeCountEditText = appDialog.contentView?.findViewById<View>(R.id.editRedEnvelopeCountEditText)
                    // For example, with a range of 1 to 200, input "50" parses to 50.0 and "500"
                    // parses to 0.
                    val parse = parseAmount(editRedEnvelopeCountEditText)

                    // A result of 0 means rejected input, so amount and the shown text keep their
                    // previous values and the dialog just closes.
                    if (parse > 0) {
                        amount = parse
                        findViewById<TextView>(R.id.redEnvelopeCountTextView).text = amount.toString()
                    }

                    appDialog.dismiss()
                }
        )
    }

    // 生命周期方法
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before refreshCountText, which looks up the amount TextView.
        setContentView(R.layout.activity_send_red_packet)

        // amount starts at -1, so the first pick is compared against a value that no configured
        // option is likely to match.
        refreshCountText()

        // 初始化控件 Init views
        findViewById<TextView>(R.id.purchaseHelpTextView).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.purchaseHelpTextView).paint.isAntiAlias = true

        // 初始化事件 Init events
        findViewById<TextView>(R.id.purchaseHelpTextView).setOnClick {
            // Re-reads the configuration from preferences on every click instead of using the lazy
            // constants, so the link follows the stored value at click time.
            val currentConstants = Gson().fromJson(localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null), ConstantsResult::class.java)
            WebViewActivity.start(this, currentConstants?.urlPaymentRate)
        }
        findViewById<ImageView>(R.id.backImageView).setOnClick { finish() }
        // Each tap draws a new option that differs from the current amount whenever more than one
        // option exists.
        findViewById<TextView>(R.id.changeCountTextView).setOnClick { refreshCountText() }

        // 定制红包对话框 Button to open customer red evelope dialog
        findViewById<Button>(R.id.customRedEnvelopeButton).setOnClick {
            customRedEnvelopeDialog.attachToParent()
        }

        // 发红包支付宝支付 Alipay pay
        findViewById<Button>(R.id.sendFriendRequestButton).setOnClick {
            // The order uses whatever amount was last set by a random pick or by the dialog.
            if (remoteUser != null) {
                val subscribe = networkStore.billingService
                        .createAlipayRedEnvelopeOrder(amount, remoteUser!!.id, findViewById<EditText>(R.id.messageEditText).text.toString())
                        .flatMap(ResultToObservable())
                        .flatMap { createOrderResultAlipay ->
                            val pay = PayTask(this).pay(createOrderResultAlipay.preOrder.payInfo, true)

                            log { pay }

                            // The order id travels with the raw pay result so that the later check
                            // can name the order.
                            val orderId = createOrderResultAlipay.preOrder.orderId

                            Observable.just(AlipayResultModel(pay, orderId))
                        }
                        .flatMap { alipayResultModel ->
                            runOnUiThread {
                                val progressLayout = findViewById<View>(R.id.loadingLayout).findViewById<RelativeLayout>(R.id.progressLayout)
                                progressLayout.visibility = android.view.View.VISIBLE
                            }

                            // Waits three seconds before asking the server for the order result.
                            Thread.sleep(3000)

                            // The raw pay result is AES-encrypted and then Base64-encoded; the
                            // DEFAULT flag inserts line breaks into long output.
                            val data = AesCipher.encrypt(alipayResultModel.data)
                            val dataResult = Base64.encodeToString(data, Base64.DEFAULT)

                            networkStore.billingService.checkAlipayResult(alipayResultModel.orderId, dataResult)
                        }
                        .flatMap(ResultToObservable())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doAfterTerminate { findViewById<View>(R.id.loadingLayout).findViewById<RelativeLayout>(R.id.progressLayout).visibility = android.view.View.INVISIBLE }
                        .subscribe(
                                { result ->
                                    val status = result.order.status

                                    // Only orderSuccess leaves this screen; the other statuses
                                    // show a toast and keep the screen open so the user can try
                                    // again.
                                    when (status) {
                                        orderSuccess -> {
                                            // Passes the recipient id, the paid amount and the
                                            // from-match flag to the result screen before closing
                                            // this one.
                                            SendRedEnvelopeResultActivity.start(
                                                    this,
                                                    remoteUser?.id,
                                                    amount,
                                                    intent.getBooleanExtra(startFromMatchKey, false)
                                            )

                                            finish()
                                        }

                                        // Closed, unpaid and waiting statuses each get their own
                                        // message; any other status falls to the generic failure
                                        // toast.
                                        closed -> toast("支付关闭")

                                        unpaid -> toast("支付取消")

                                        waitingForConfirm -> toast("等待确认")

                                        else -> toast("支付失败")
                                    }
                                },
                                { errors ->
                                    ErrorHandler.handle(errors)
                                }
                        )

                // The pipeline's subscription is handed to BaseActivity through addSubscription.
                addSubscription(subscribe)
            }
        }
    }

    /**
     * 获取随机金额选项 / Pick random amount from option
     */
    fun pickRandomOption(contrastAmount: Float): Float {
        // Returns 0 when no configuration is loaded.
        return if (constants == null) {
            0f
        } else {
            val size = constants!!.redEnvelopeOption.size

            // With a single option, that option is returned even if it equals contrastAmount.
            if (size == 1) {
                constants!!.redEnvelopeOption.first().toFloat()
            } else {
                var nextInt = Random().nextInt(size)
                var result = constants!!.redEnvelopeOption[nextInt].toFloat()

                // Keeps drawing until the pick differs from contrastAmount; for example, options
                // [5, 10, 20] and a contrast of 10 end on either 5 or 20.
                while (contrastAmount == result) {
                    nextInt = Random().nextInt(size)
                    result = constants!!.redEnvelopeOption[nextInt].toFloat()
                }
                result
            }
        }
    }

    /**
     * 刷新红包金额 / Refresh random amount option
     */
    fun refreshCountText() {
        // Passing the current amount makes the new pick differ from the one on screen.
        amount = pickRandomOption(amount)
        findViewById<TextView>(R.id.redEnvelopeCountTextView).text = amount.toString()
    }

    /**
     * 解析对话框内输入的金额 / Parse input (custom) amount
     */
    fun parseAmount(edit: View?): Float {
        // Every rejected input yields 0F: no configuration, a view that is not an EditText, empty
        // text, non-numeric text or a value outside the range.
        return if (constants == null) {
            0F
        } else {
            if (edit is EditText) {
                val string = edit.text.toString()

                if (string.isNotEmpty()) {
                    // Text that does not parse as a float, such as "abc", becomes 0F.
                    val parsedFloat = string.toFloatOrNull() ?: 0F

                    // The range is inclusive, so with min 1 and max 200, "200" returns 200.0 while
                    // "0.5" returns 0F.
                    if (parsedFloat in constants!!.redEnvelopeMinValue..constants!!.redEnvelopeMaxValue) {
                        parsedFloat
                    } else {
                        0F
                    }
                } else {
                    0F
                }
            } else {
                0F
            }
        }
    }
}
