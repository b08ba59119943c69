/*
 * Relays each Ktor call to an origin server named in the request path, serving as a pipeline
 * interceptor. It rebuilds the origin URL from the path segments and query, and copies the
 * incoming headers into an OkHttp GET. It sends that request through the injected caller, then
 * copies the origin's status, headers and body into the Ktor response. Any failure along the way
 * becomes 502 Bad Gateway, unless the response has already been committed.
 */
package com.npaw.bitmovin

import com.npaw.balancer.utils.extensions.balancer
import com.npaw.shared.extensions.Log
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.NullBody
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * A null result from upstreamRequestCaller fails the checkNotNull inside the try, so the client
 * gets 502.
 */
internal class ProxyCallHandler(
    private val upstreamRequestCaller: suspend (Request) -> Response?
) : suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit {
    override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, parameters: Unit) {
        context.call.run {
            // Incoming path is laid out as /scheme/host/port/origin/path...
            val originParameters =
                request.path().split("/").dropWhile(String::isEmpty)

            // Without scheme, host and port there is no origin to contact, so the client gets 502
            // and no upstream request is made.
            if (originParameters.size < 3) {
                Log.balancer.warn("Proxy: Malformed origin parameters in path ${request.path()}")
                respond(HttpStatusCode.BadGateway)
                return
            }

            val originScheme = originParameters[0]
            val originHost = originParameters[1]
            val originPort = originParameters[2]
            // With only three segments the remaining list is empty and the prefix alone gives "/",
            // so the origin root is requested.
            val originPath = originParameters.drop(3)
                .joinToString(prefix = "/", separator = "/")

            val originUrlBuilder = HttpUrl.Builder()
            originUrlBuilder.scheme(originScheme)
            originUrlBuilder.host(originHost)
            originUrlBuilder.port(originPort.toInt())
            originUrlBuilder.encodedPath(originPath)

            val query = request.queryString()
            if (query.isNotEmpty()) {
                // The query string is passed on unchanged as already-encoded text, so it is not
                // decoded or re-encoded.
                originUrlBuilder.encodedQuery(query)
            }

            val originHttpUrl = originUrlBuilder.build()

            Log.balancer.debug("Proxy: Received request for $originHttpUrl")

            val requestBuilder = Request.Builder()
            // The origin request is always a GET with no body, whatever method the client used.
            requestBuilder.get()
            requestBuilder.url(originHttpUrl)
            request.headers.forEach { name, values ->
                // The origin gets its own host, and a GET sends no content length
                if (HttpHeaders.Host.equals(name, true) || HttpHeaders.ContentLength.equals(name, true)) {
                    return@forEach
                }
                values.forEach { requestBuilder.addHeader(name, it) }
            }

            val originOkHttpRequest = requestBuilder.build()

            var originResponse: Response? = null
            try {
                originResponse = checkNotNull(upstreamRequestCaller(originOkHttpRequest)) {
                    "No Npaw Plugin instance"
                }

                val originStatus = HttpStatusCode.fromValue(originResponse.code)
                val originHeaders = originResponse.headers
                val originBody = originResponse.body
                val bodyHeaders = listOf(HttpHeaders.ContentLength, HttpHeaders.ContentType)

                response.status(originStatus)
                for (header in originHeaders) {
                    // Length, type and transfer encoding are the engine's, set from the body
                    if (!HttpHeaders.isUnsafe(header.first) && bodyHeaders.none { it.equals(header.first, true) }) {
                        response.header(header.first, header.second)
                    }
                }
                // An origin response with no body is answered with an empty body under the copied
                // status.
                if (originBody == null) {
                    respond(NullBody)
                } else {
                    respond(OkHttpBody(originBody))
                }
            } catch (t: Throwable) {
                Log.balancer.warn("Proxy: Failed request for $originHttpUrl - $t")
                Log.balancer.debug(t.stackTraceToString())
                // The origin response is only non-null here if the caller returned one, and it is
                // closed on failure.
                originResponse?.close()
                // Once headers have been sent, for example when the body fails mid-stream, the
                // status can no longer be changed.
                if (!response.isCommitted) {
                    respond(HttpStatusCode.BadGateway)
                }
            }
        }
    }
}
