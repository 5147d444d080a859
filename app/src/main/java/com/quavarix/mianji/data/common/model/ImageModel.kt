/*
 * Persists an image's id, size, local path and URL templates in Realm, and builds URLs by filling
 * each template's first two "%@" markers with the width, then the height.
 */
package com.quavarix.mianji.data.common.model

import com.quavarix.mianji.constants.ImageSizeConstants

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class ImageModel :RealmObject() {
    open var localImagePath:String?=null
    open var id: String? = null
    open var height: Int? = null
    open var width: Int? = null
    open var urlTemplateList: RealmList<UrlTemplate>? = null
    // Not persisted: derived from the requested size and id
    @Ignore
    open var stableKey:String?=null

    fun getUrlList(imageSize:ImageSizeConstants):List<String>?{
        return getUrlList(imageSize.width,imageSize.height)
    }
    fun getUrlList(width:Int?,height:Int?):List<String>?{
        // Set on each call; for example, width 200, height 300 and id a give "200-300-a".
        stableKey="$width-$height-$id"
        // Returns null when no templates are stored.
        return urlTemplateList?.map { it.string.replaceFirst("%@",width.toString()).replaceFirst("%@",height.toString()) }?.toMutableList()
    }
}
