/*
 * Retrofit service that posts a raw body to the image upload path and emits the wrapped result
 * through an RxJava Observable.
 */
package com.quavarix.mianji.data.common.upload

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.common.result.UploadImageResult

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

import rx.Observable

interface UploadApi {

    @POST("/file/upload/image")
    fun uploadImage(@Body body: RequestBody): Observable<Result<UploadImageResult>>
}
