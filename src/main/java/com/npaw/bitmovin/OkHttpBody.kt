/*
 * Wraps an OkHttp response body as Ktor outgoing content and streams its bytes through one read
 * channel built at construction. The length and content type are copied once from the OkHttp body.
 */
package com.npaw.bitmovin

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import io.ktor.utils.io.pool.ByteArrayPool

import okhttp3.ResponseBody

internal class OkHttpBody(body: ResponseBody) : OutgoingContent.ReadChannelContent() {

    private val bodyChannel: ByteReadChannel

    override val contentLength: Long?
    override val contentType: ContentType?

    init {
        bodyChannel = body.byteStream().toByteReadChannel(pool = ByteArrayPool)
        // OkHttp reports -1 when the length is unknown; Ktor takes null for that.
        contentLength = body.contentLength().takeIf { it >= 0 }
        contentType = body.contentType()?.toString()?.let { ContentType.parse(it) }
    }

    override fun readFrom(): ByteReadChannel {
        // Returns the same channel on every call, so the body can be read through it only once.
        return bodyChannel
    }
}
