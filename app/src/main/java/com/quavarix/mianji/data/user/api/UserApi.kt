/*
 * Declares Retrofit calls for profile, push binding, friend requests, friend list, blacklist,
 * reports and location. Each call returns an RxJava Observable of a Result wrapper.
 */
package com.quavarix.mianji.data.user.api

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.user.result.BlackUserResult
import com.quavarix.mianji.data.user.result.FriendResult
import com.quavarix.mianji.data.user.result.GuidResult
import com.quavarix.mianji.data.user.result.ProfileResult
import com.quavarix.mianji.data.user.result.UserResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface UserApi {

    @POST("/user/guid")
    fun fetchGuid(): Observable<Result<GuidResult>>

    /**
     * If userId is left null, Retrofit drops the query parameter, so the request carries no
     * userId.
     */
    @GET("/user/profile/view")
    fun userProfileView(@Query("userId") userId: String? = null): Observable<Result<ProfileResult>>

    /**
     * Retrofit omits any null field from the form body, so only the profile attributes given here
     * are sent.
     */
    @FormUrlEncoded
    @POST("/user/profile/modify")
    fun modifyProfile(@Field("nickname") nickName: String?, @Field("avatarImageId") avatarImageId: String?, @Field("brief") brief: String?, @Field("birth") birth: Long?): Observable<Result<UserResult>>

    @FormUrlEncoded
    @POST("/user/push/bind/android")
    fun bindPushToken(@Field("tokenXinge") pushToken: String): Observable<Result<Any>>

    @FormUrlEncoded
    @POST("/friend/request/accept")
    fun acceptFriendRequest(@Field("id") friendRequestId: String): Observable<Result<Any>>

    @FormUrlEncoded
    @POST("/friend/request/reject")
    fun rejectFriendRequest(@Field("id") friendRequestId: String): Observable<Result<Any>>

    /**
     * Paged listing. The cursor is omitted when it is null, and count is 100 when a Kotlin caller
     * leaves it out.
     */
    @GET("/friend")
    fun friend(@Query("cursor") cursor: String? = null, @Query("count") count: Int = 100): Observable<Result<FriendResult>>

    /**
     * Both blacklist calls send userId as a form field. A null userId is left out of the body.
     */
    @FormUrlEncoded
    @POST("/user/blacklist/block")
    fun blockUser(@Field("userId") userId: String?): Observable<Result<BlackUserResult>>

    @FormUrlEncoded
    @POST("/user/blacklist/unblock")
    fun unblockUser(@Field("userId") userId: String?): Observable<Result<BlackUserResult>>

    /**
     * Only userId is required. A null type, videoCallId or summary is left out of the form.
     */
    @FormUrlEncoded
    @POST("/user/report")
    fun userReport(@Field("userId") userId: String,
                   @Field("type") type: String? = null,
                   @Field("videoCallId") videoCallId: String? = null,
                   @Field("summary") summary: String? = null): Observable<Result<Any>>

    @FormUrlEncoded
    @POST("/user/coordinate/record")
    fun recordCoordinate(@Field("lat") lat: Double, @Field("lng") lng: Double, @Field("district") district: String,
                         @Field("city") city: String, @Field("province") province: String, @Field("country") country: String,
                         @Field("address") address: String): Observable<Result<Any>>
}
