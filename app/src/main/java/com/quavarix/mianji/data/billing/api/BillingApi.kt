/*
 * Declares Retrofit endpoints that return RxJava Observables wrapping each payload in the shared
 * Result envelope. Reading the VIP status is a GET. Creating a VIP Alipay order or a red-envelope
 * Alipay order, and reporting an Alipay outcome, are form-encoded POSTs. Both order calls yield an
 * AlipayOrderResult, while checkAlipayResult posts an orderId with a data string once payment is
 * done.
 */
package com.quavarix.mianji.data.billing.api

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.billing.result.AlipayOrderResult
import com.quavarix.mianji.data.billing.result.AlipayResult
import com.quavarix.mianji.data.billing.result.PurchaseResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Observable

/**
 * Requests go out only when the returned Observable is subscribed. The leading slash on each path
 * makes Retrofit resolve it from the base URL's host root.
 */
interface BillingApi {

    /**
     * 获取Vip帐号状态信息
     */
    @GET("/billing/vip")
    fun getVipInfo(): Observable<Result<PurchaseResult>>

    /**
     * 创建付费单
     * @param vipOptionId Vip选项ID
     */
    @FormUrlEncoded
    @POST("/billing/purchase/alipay/vip-account")
    fun createAlipayVipOrder(
            @Field("vipOptionId") vipOptionId: String
    ): Observable<Result<AlipayOrderResult>>

    /**
     * 创建付费单
     * @param price 价格
     * @param toUserId 接收红包的用户id
     * @param message 附带的消息
     */
    @FormUrlEncoded
    @POST("/billing/purchase/alipay/red-envelope-request")
    fun createAlipayRedEnvelopeOrder(
            @Field("price") price: Float,
            @Field("toUserId") toUserId: String?,
            @Field("message") message: String
                ): Observable<Result<AlipayOrderResult>>


    /**
     * 付费后更新状态
     */
    @FormUrlEncoded
    @POST("/billing/purchase/alipay-result")
    fun checkAlipayResult(@Field("orderId") orderId: String, @Field("data") data: String): Observable<Result<AlipayResult>>

}
