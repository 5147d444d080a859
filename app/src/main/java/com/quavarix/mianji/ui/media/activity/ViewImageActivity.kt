/*
 * Shows one stored image full screen, looked up by an id the caller puts into the launching
 * intent. The companion start method builds that intent and applies the opening transition.
 * onCreate then reads the lazily loaded model, logs its size and URL templates, and fills two
 * image views: a small square preview, and the full image loaded from URLs sized to the model's
 * width and height.
 */
package com.quavarix.mianji.ui.media.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.imageIdKey
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.common.model.ImageModel
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.util.appLoad

class ViewImageActivity : BaseActivity() {
    companion object Launcher {
        fun start(context: Context, imageId: String) {
            val intent = Intent(context, ViewImageActivity::class.java)
            intent.putExtra(imageIdKey, imageId)
            context.startActivity(intent)
            BaseActivity.pendingTransition(context, R.anim.inputmethod_type_dialog, R.anim.hold)
        }
    }

    /**
     * Resolved on first access in onCreate, once the intent can be read; stays null when the id is
     * missing, empty or matches no stored record.
     */
    val imageModel: ImageModel? by lazy {
        val realm = getRealm()
        val imageId = intent.getStringExtra(imageIdKey)
        // No id in the intent means there is nothing to look up
        if (imageId.isNullOrEmpty()) {
            null
        } else {
            realm.where(ImageModel::class.java).equalTo("id", imageId)?.findFirst()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.hold, R.anim.inputmethod_type_dialog_close)
        setContentView(R.layout.activity_view_image)
        imageModel?.let {
            log { "width:${it.width}   height:${it.height}" }
            it.urlTemplateList?.forEach {
                log { "url:${it}" }
            }
            val previewImageView = findViewById<ImageView>(R.id.previewImageView)
            previewImageView.appLoad(it, ImageSizeConstants.SQUARE_SMALL_SIZE)
            val imageView = findViewById<ImageView>(R.id.imageView)
            imageView.appLoad(it.getUrlList(it.width, it.height), it.stableKey)
        }
    }
}
