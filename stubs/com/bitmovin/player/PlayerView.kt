// Stand-in for the video player SDK: the view that shows a player's web UI in a WebView child.
package com.bitmovin.player

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import com.bitmovin.player.api.Player

class PlayerView(context: Context, val player: Player?) : FrameLayout(context) {
    init {
        addView(WebView(context))
    }
}
