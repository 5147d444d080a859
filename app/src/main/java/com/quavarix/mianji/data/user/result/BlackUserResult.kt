/*
 * Response payload holding a single non-null user id.
 */
package com.quavarix.mianji.data.user.result

data class BlackUserResult(
        val userId: String
)
