// Stand-in for the player SDK's VAST linear ad (com.brightcove.iab.vast.Linear).
package com.brightcove.iab.vast

/** [durationAsPosition] in milliseconds. */
class Linear(val durationAsPosition: Long)
