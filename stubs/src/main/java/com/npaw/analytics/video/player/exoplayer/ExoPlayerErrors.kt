// Stand-in for the analytics SDK's ExoPlayer error handling (com.npaw.analytics.video.player.exoplayer).
package com.npaw.analytics.video.player.exoplayer

import com.npaw.analytics.video.player.PlayerAdapter

/** Reports [error] as a fatal error: its class name as the code, its message as the message. */
fun PlayerAdapter<*>.handleExoPlayerError(error: Exception) =
    fireFatalError(error.message, error.javaClass.name, null)
