package com.quavarix.mianji.data.share

import com.quavarix.mianji.data.Result
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

/**
 * 分享统计服务
 */
interface ShareStatApi {

    /**
     * 分享到微信朋友圈
     */
    @FormUrlEncoded
    @POST("/stat/share/wx-timeline")
    fun shareToWxTimeline(@Field("linkId") linkId: String?): Observable<Result<Any>>

    /**
     * 分享给微信好友
     */
    @FormUrlEncoded
    @POST("/stat/share/wx-appMessage")
    fun shareToWxAppMessage(@Field("linkId") linkId: String?): Observable<Result<Any>>

}
