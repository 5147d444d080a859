/*
 * Three fixed width and height pairs that every sized image request takes its target dimensions
 * from.
 */
package com.quavarix.mianji.constants

/**
 * Square sizes, in pixels, that images are requested and resized at.
 */
enum class ImageSizeConstants(val width: Int, val height: Int) {
    SQUARE_SMALL_SIZE(150, 150),
    SQUARE_MIDDLE_SIZE(300, 300),
    SQUARE_BIG_SIZE(640, 640)
}
