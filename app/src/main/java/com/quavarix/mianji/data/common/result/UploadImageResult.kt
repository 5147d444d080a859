/*
 * Response payload for an image upload, carrying the stored image model.
 */
package com.quavarix.mianji.data.common.result

import com.quavarix.mianji.data.common.model.ImageModel

data class UploadImageResult(
        val image: ImageModel
)
