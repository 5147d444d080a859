// Stand-in for Agora's VideoCanvas (io.agora.rtc.video.VideoCanvas): the view a video stream is
// drawn into, its render mode and the uid it belongs to (0 for the local camera).
package io.agora.rtc.video

import android.view.View

class VideoCanvas @JvmOverloads constructor(@JvmField val view: View?, @JvmField val renderMode: Int = RENDER_MODE_HIDDEN, @JvmField val uid: Int = 0) {
    companion object {
        const val RENDER_MODE_HIDDEN = 1
        const val RENDER_MODE_FIT = 2
    }
}
