/*
 * Posts a code string as a form-encoded field. The call yields an Observable of a Result that
 * wraps the WXConnectResult.
 */
package com.quavarix.mianji.data.login.weixin

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.login.result.WXConnectResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

interface WeixinConnectApi {
    @FormUrlEncoded
    @POST("/connect/weixin")
    fun connectWeixin(@Field("code") code: String): Observable<Result<WXConnectResult>>
}
