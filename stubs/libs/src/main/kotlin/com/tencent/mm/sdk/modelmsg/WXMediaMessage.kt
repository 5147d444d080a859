// Stand-in for the WeChat SDK's shared message (com.tencent.mm.sdk.modelmsg.WXMediaMessage).
package com.tencent.mm.sdk.modelmsg

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * With no checkArgs here, nothing caps thumbData, which the WeChat SDK limits to 32 KB.
 */
class WXMediaMessage {
    var title: String? = null
    var description: String? = null
    var mediaObject: IMediaObject? = null
    var thumbData: ByteArray? = null

    fun setThumbImage(bitmap: Bitmap?) {
        thumbData = bitmap?.let { ByteArrayOutputStream().apply { it.compress(Bitmap.CompressFormat.JPEG, 85, this) }.toByteArray() }
    }

    interface IMediaObject
}
