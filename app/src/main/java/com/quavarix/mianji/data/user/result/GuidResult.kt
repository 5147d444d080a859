/*
 * Response payload holding a single non-null guid string.
 */
package com.quavarix.mianji.data.user.result

data class GuidResult(
        val guid: String
)
