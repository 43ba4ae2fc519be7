// Stand-in for the player SDK's constants (com.brightcove.player.C).
package com.brightcove.player

object C {
    const val HTTP_USER_AGENT = "BrightcovePlayer/Android"
}
