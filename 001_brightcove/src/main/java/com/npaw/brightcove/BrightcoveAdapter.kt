/*
 * Reads the content playhead for Brightcove from event properties.
 */
package com.npaw.brightcove

import com.brightcove.player.view.BaseVideoView

open class BrightcoveAdapter(player: BaseVideoView?) : CommonBrightcoveAdapter(player) {

    /**
     * Only positive Int values are used, so 2500 becomes 2.5. Any other value leaves
     * lastReportedPlayhead unchanged.
     */
    override fun processPlayheadFromProperties(properties: Map<String, Any?>) {
        (properties["playheadPosition"] as? Int)?.toLong()?.takeIf { it > 0 }?.let { position ->
            lastReportedPlayhead = position.toDouble() / 1000
        }
    }
}
