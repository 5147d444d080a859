/*
 * Holds a share's url, title, description, thumbnail and link id, plus a mutable toTimeline flag.
 */
package com.quavarix.mianji.framework.share

data class ShareBuilder(
        val url: String?,
        val title: String?,
        val description: String?,
        val thumb: Int?,
        val linkId: String?) {


    /**
     * It is declared in the body, so the generated equals, hashCode, copy and toString ignore it.
     */
    var toTimeline: Boolean = false


}
