/*
 * Retrofit endpoint declarations for chat, each returning an RxJava 1 Observable of a Result
 * wrapper. The send and archive calls post form-encoded fields, while getUnreadMessage passes
 * query parameters.
 */
package com.quavarix.mianji.data.chat.api

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.chat.result.ChatMessageResult
import com.quavarix.mianji.data.chat.result.SessionIdsResult
import com.quavarix.mianji.data.chat.result.VideoCallResult

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import rx.Observable

interface ChatApi {

    @FormUrlEncoded
    @POST("/chat/send/text")
    fun sendText(@Field("text") text: String, @Field("toUserId") toUserId: String, @Field("tempKey") tempKey: String?): Observable<Result<ChatMessageResult>>


    @FormUrlEncoded
    @POST("/chat/send/image")
    fun sendImage(@Field("imageId") imageId: String?, @Field("toUserId") toUserId: String, @Field("tempKey") tempKey: String?): Observable<Result<ChatMessageResult>>

    @FormUrlEncoded
    @POST("/chat/send/video-call")
    fun sendVideoCall(@Field("toUserId") toUserId: String): Observable<Result<VideoCallResult>>

    @GET("/chat")
    fun getUnreadMessage(@Query("cursor") cursor: String? = null, @Query("count") count: Int = 100): Observable<Result<ChatMessageResult>>

    @FormUrlEncoded
    @POST("/chat/archive")
    fun archiveSessions(@Field("ids[]") ids: List<String>): Observable<Result<SessionIdsResult>>
}
