// Stand-in for the analytics plugin's string helpers.
package com.npaw.core.util

import java.util.Locale

object StringUtil {
    /**
     * A readable rendition name such as "1280x720@2.5Mbps"; parts that are unknown (zero or
     * less) are left out, and null is returned when nothing is known.
     */
    @JvmStatic
    fun rendition(width: Int, height: Int, bitrate: Int): String? {
        val size = if (width > 0 && height > 0) "${width}x$height" else null
        val rate = when {
            bitrate >= 1_000_000 -> String.format(Locale.ROOT, "%.1fMbps", bitrate / 1e6)
            bitrate >= 1_000 -> "${bitrate / 1_000}Kbps"
            bitrate > 0 -> "${bitrate}bps"
            else -> null
        }
        return listOfNotNull(size, rate).joinToString("@").ifEmpty { null }
    }
}
