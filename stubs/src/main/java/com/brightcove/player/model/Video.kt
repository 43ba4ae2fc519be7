// Stand-ins for the player SDK's media models (com.brightcove.player.model): a video's properties and
// the source it plays.
package com.brightcove.player.model

class Video(private val properties: Map<String, Any?>) {
    fun getStringProperty(key: String) = properties[key] as? String

    fun getIntegerProperty(key: String) = properties[key] as? Int
}

/** [bitRate] in bits per second. */
class Source(val url: String?, val bitRate: Int? = null)
