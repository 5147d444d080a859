/*
 * Shares a web page to WeChat. An instance creates and registers the API client under appId when
 * it is built. share loads the thumbnail with Picasso, and the load callback builds the web page
 * message and sends it. Nothing is sent when the builder has no thumbnail or when the image fails
 * to load.
 */
package com.a.a.a.wxshare

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.tencent.mm.sdk.modelmsg.SendMessageToWX
import com.tencent.mm.sdk.modelmsg.WXMediaMessage
import com.tencent.mm.sdk.modelmsg.WXWebpageObject
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.constants.appId
import com.quavarix.mianji.framework.share.ShareBuilder

class WXShare {
    companion object {
        // The image loader holds its targets weakly: each is kept here until its image loads or fails.
        val targets = mutableSetOf<Target>()
    }

    /**
     * Created and registered in init, so it is ready before share runs.
     */
    lateinit var wxApi: IWXAPI

    init {
        wxApi = WXAPIFactory.createWXAPI(AppApplication.instance, appId, false)
        wxApi.registerApp(appId)
    }

    fun share(shareBuilder: ShareBuilder) {
        val thumb = shareBuilder.thumb
        if (thumb != null) {
            // The anonymous target is added to targets as it is passed to into, which keeps it
            // reachable until onBitmapLoaded or onBitmapFailed removes it.
            Picasso.with(AppApplication.instance)
                    .load(thumb)
                    .into(object : Target {
                        override fun onBitmapFailed(drawable: Drawable?) {
                            // A failed load only releases the target; no request is sent.
                            targets.remove(this)
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            targets.remove(this)
                            val webPage = WXWebpageObject()
                            webPage.webpageUrl = shareBuilder.url
                            val msg = WXMediaMessage()
                            msg.setThumbImage(bitmap)
                            msg.mediaObject = webPage
                            msg.description = shareBuilder.description
                            val req = SendMessageToWX.Req()
                            req.message = msg
                            // The current time in milliseconds serves as the request's transaction
                            // tag.
                            req.transaction = System.currentTimeMillis().toString()
                            // Timeline shares join title and description in the title, so title
                            // "A" with description "B" gives "AB"; chat shares use the title
                            // alone.
                            if (shareBuilder.toTimeline) {
                                req.scene = SendMessageToWX.Req.WXSceneTimeline // 分享到朋友圈
                                msg.title = shareBuilder.title + shareBuilder.description
                            } else {
                                req.scene = SendMessageToWX.Req.WXSceneSession // 分享到聊天界面
                                msg.title = shareBuilder.title.toString()
                            }
                            wxApi.sendReq(req)
                        }

                        override fun onPrepareLoad(drawable: Drawable?) {

                        }
                    }.also { targets.add(it) })
        }
    }

}
