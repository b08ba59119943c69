/*
 * A predicate that is true only for values that are a WebView.
 */
package com.npaw.bitmovin

import android.webkit.WebView

object WebViewFilter : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean {
        return value is WebView
    }
}
