/*
 * Retrofit endpoint that sends a GET to /constants and emits the parsed ConstantsResult, wrapped
 * in Result, through an RxJava Observable.
 */
package com.quavarix.mianji.data.constants.api

import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.constants.result.ConstantsResult
import retrofit2.http.GET
import rx.Observable

interface ConstantsService {

    /**
     * 获取系统常量
     */
    @GET("/constants")
    fun fetchConstants(): Observable<Result<ConstantsResult>>
}
