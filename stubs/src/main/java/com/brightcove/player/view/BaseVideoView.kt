// Stand-in for the player SDK's video view (com.brightcove.player.view.BaseVideoView): a plain holder of
// what the adapters read, whose eventEmitter is how the player's side raises its events.
package com.brightcove.player.view

import android.os.Handler
import android.os.Looper
import com.brightcove.player.display.VideoDisplayComponent
import com.brightcove.player.event.EventEmitter

open class BaseVideoView(val handler: Handler? = Handler(Looper.getMainLooper())) {
    val eventEmitter = EventEmitter()

    /** The video's duration, in milliseconds. */
    var duration = 0
    var brightcoveMediaController: BrightcoveMediaController? = null
    var videoDisplay: VideoDisplayComponent? = null
}

class BrightcoveMediaController {
    val brightcoveSeekBar = BrightcoveSeekBar()
}

class BrightcoveSeekBar {
    /** The seek bar's position, in milliseconds. */
    var progress = 0
}
