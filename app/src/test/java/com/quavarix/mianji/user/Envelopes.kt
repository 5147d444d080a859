/*
 * Helpers shared by the user tests. They read the stored ticket, create a paid red-envelope friend
 * request through TestServer's billing endpoints, cache the constants where the screens read them,
 * and provide short view lookups and text reads. paidRequest makes its two calls in order, because
 * the payment result needs the order id that the first call returns.
 */
package com.quavarix.mianji.user

import android.app.Activity
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.framework.crypto.AesCipher
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.network.NetworkModule

/** The signed-in user's ticket, as the app stored it. */
fun myTicket() = AppApplication.instance.localStore.getString(ticketKey)!!

/** A red-envelope friend request from the user with [ticket]: its order, paid, as the app reports a paid result. */
fun paidRequest(ticket: String, toUserId: String?, price: Float = 10f, message: String = "hi") {
    // toUserId is forced non-null, so a null id throws before any call is made.
    val order = TestServer.call("/billing/purchase/alipay/red-envelope-request", ticket, "price" to price, "toUserId" to toUserId!!, "message" to message)
    // The result text is encrypted with AesCipher and Base64-encoded before it is sent;
    // Base64.DEFAULT inserts line breaks into long output.
    val paid = Base64.encodeToString(AesCipher.encrypt("resultStatus={9000};memo={};result={}"), Base64.DEFAULT)
    TestServer.call("/billing/purchase/alipay-result", ticket, "orderId" to order["preOrder"].asJsonObject["orderId"].asString, "data" to paid)
}

/** Caches the server's constants where the screens read them, as MainActivity does on start. */
fun cacheConstants() = NetworkModule().constantsService.fetchConstants().flatMap(ResultToObservable()).toBlocking().first()
        .also { AppApplication.instance.localStore.putModelAsJson(localStoreConstantsKey, it) }

/**
 * Short lookups used throughout the user tests; text returns the TextView's current text as a
 * String.
 */
fun Activity.v(id: Int): View = findViewById(id)
fun View.v(id: Int): View = findViewById(id)
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
