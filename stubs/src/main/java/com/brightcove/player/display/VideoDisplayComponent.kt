// Stand-ins for the player SDK's display components (com.brightcove.player.display): whether the video
// is live, and for the ExoPlayer display the data source factory that its media requests are made with.
package com.brightcove.player.display

import androidx.media3.datasource.DataSource

open class VideoDisplayComponent {
    var isLive = false
}

class ExoPlayerVideoDisplayComponent : VideoDisplayComponent() {
    /** The ExoPlayer 2 build's factory, or the media3 build's one given to [setDataSourceFactory]. */
    var dataSourceFactory: Any? = null

    fun setDataSourceFactory(factory: DataSource.Factory) {
        dataSourceFactory = factory
    }
}
