// Stand-in for the video player SDK: the hooks through which the player lets the app change its
// HTTP requests before they are sent.
package com.bitmovin.player.api.network

import java.util.concurrent.Future

enum class HttpRequestType {
    MANIFEST
}

class HttpRequest(var url: String)

fun interface PreprocessHttpRequestCallback {
    fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest): Future<HttpRequest>?
}

interface PreprocessHttpResponseCallback

class NetworkConfig(
    val preprocessHttpRequestCallback: PreprocessHttpRequestCallback? = null,
    val preprocessHttpResponseCallback: PreprocessHttpResponseCallback? = null
)
