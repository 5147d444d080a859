/*
 * Turns a Result wrapper into an Observable: success emits the data, if present, and then
 * completes, while failure emits a ResultException built from the result's error, message and
 * style.
 */
package com.quavarix.mianji.framework.retrofit

import com.quavarix.mianji.data.Result
import rx.Observable
import rx.functions.Func1

class ResultToObservable<T> : Func1<Result<T>?, Observable<T>?> {

    override fun call(result: Result<T>?): Observable<T>? {
        return Observable.create(Observable.OnSubscribe<T> { subscriber ->
            subscriber?.let {
                // A null result completes without emitting, and a successful result with null data
                // also only completes.
                if (result == null) {
                    it.onCompleted()
                } else {
                    when (result.success) {
                        true -> {
                            result.data?.let { data -> it.onNext(data) }
                            it.onCompleted()
                        }
                        false -> it.onError(ResultException(result.error, result.message, result.style))
                    }
                }
            }
        })
    }
}
