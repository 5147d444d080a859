// Stand-in for Agora's beauty pre-processor (io.agora.videoprp.AgoraYuvEnhancer): there is no
// camera frame to enhance here, so it only keeps whether pre-processing is on.
package io.agora.videoprp

import android.content.Context

class AgoraYuvEnhancer(val context: Context) {
    var processing = false
        private set

    fun StartPreProcess(): Int { processing = true; return 0 }

    fun StopPreProcess(): Int { processing = false; return 0 }
}
