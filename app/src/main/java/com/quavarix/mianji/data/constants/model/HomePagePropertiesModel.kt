/*
 * Holds home page display settings: colours kept as strings, an image, a title colour, and a user
 * count with its own colour. Every property is non-null, so all six values are required.
 */
package com.quavarix.mianji.data.constants.model

import com.quavarix.mianji.data.common.model.ImageModel

data class HomePagePropertiesModel(val buttonBackgroundColor: String,
                                   val image: ImageModel,
                                   val titleColor: String,
                                   val userCount: Int,
                                   val userCountColor: String,
                                   val buttonTitleColor: String)
