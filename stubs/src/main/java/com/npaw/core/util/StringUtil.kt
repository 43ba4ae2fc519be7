// Stand-in for the analytics SDK's string helpers (com.npaw.core.util.StringUtil).
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    /** "<width>x<height>@<bitrate>", each part only when above 0; the bitrate in Kbps or Mbps. */
    fun rendition(width: Int, height: Int, bitrate: Int): String {
        val size = if (width > 0 && height > 0) "${width}x$height" else ""
        val rate = when {
            bitrate >= 1_000_000 -> String.format(Locale.US, "%.2fMbps", bitrate / 1e6)
            bitrate > 0 -> "${bitrate / 1000}Kbps"
            else -> ""
        }
        return listOf(size, rate).filter { it.isNotEmpty() }.joinToString("@")
    }
}
