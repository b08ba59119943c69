package com.npaw.bitmovin

import com.npaw.NpawBalancerProvider
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.balancer.utils.extensions.await
import com.npaw.shared.extensions.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorConfig
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelinePhase
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

private val proxyInstance:CIOApplicationEngine by lazy {
    embeddedServer(
        factory = CIO,
        port = 0,
        host = "127.0.0.1",
        watchPaths = emptyList(),
        module = {  proxy { request: Request ->
            NpawBalancerProvider.getInstance()?.balancer?.client?.newCall(request)?.await() }
        }
    ).apply { start(wait = false) }
}
val proxy: ApplicationEngine
    get() = proxyInstance

fun Application.proxy(upstreamRequestCaller: suspend (Request) -> Response?) {

    val afterCall = PipelinePhase("After Call")

    insertPhaseAfter(
        ApplicationCallPipeline.ApplicationPhase.Call,
        afterCall
    )

    intercept(afterCall) {
        finish()
    }

    routing {
        get(Regex(".*")) {
            // The upstream URL is encoded in the path as /scheme/host/port/path
            val (scheme, host, port, path) = call.request.uri.removePrefix("/").split("/", limit = 4)

            val originOkHttpRequest = Request.Builder().run {
                call.request.headers.forEach { key, values ->
                    if (HttpHeaders.ContentLength == key) {
                        // The content length is not sent with the new builder
                        return@forEach
                    }

                    if (HttpHeaders.Host == key) {
                        // We don't want to send the host with the new builder
                        return@forEach
                    }

                    values.forEach { addHeader(key, it) }
                }
                url("$scheme://$host:$port/$path")
                build()
            }

            val originResponse = upstreamRequestCaller(originOkHttpRequest)
            if (originResponse == null) {
                call.respond(HttpStatusCode.BadGateway)
                return@get
            }

            originResponse.use { response ->
                call.respondBytes(
                    bytes = response.body?.bytes() ?: ByteArray(0),
                    contentType = response.header(HttpHeaders.ContentType)?.let { ContentType.parse(it) },
                    status = HttpStatusCode.fromValue(response.code)
                )
            }
        }
    }
}

internal suspend fun String.redirectToProxy(proxy:ApplicationEngine): String {
    val originalHttpUrl = toHttpUrlOrNull()
    if (originalHttpUrl == null) {
        Log.getBalancer().warn("Proxy: Ignoring redirect for $this - Cannot parse URL")
        return this
    }

    return originalHttpUrl.redirectToProxy(proxy).toString()
}

internal suspend fun HttpUrl.redirectToProxy(proxy: ApplicationEngine): HttpUrl {
    // Since this method could be invoked immediately after proxy start
    // the connectors may not be resolved yet
    val proxyConnector = coroutineScope {
        withTimeoutOrNull(timeMillis = 10_000) { // 10s timeout retrieving the connectors
            proxy.resolvedConnectors().first()
        }
    }

    if (proxyConnector == null) {
        Log.getBalancer().warn("Proxy: Cannot redirect $this - No resolved connectors (proxy not yet ready)")
        return this
    }

    return redirectToProxy(proxyConnector)
}

internal fun HttpUrl.redirectToProxy(proxyConnector: EngineConnectorConfig): HttpUrl {
    if ("http" == scheme) {
        if (proxyConnector.host == host && proxyConnector.port == port) {
            return this
        }
    }

    return newBuilder()
        .encodedPath("/$scheme/$host/$port$encodedPath")
        .scheme("http")
        .host(proxyConnector.host)
        .port(proxyConnector.port)
        .build()
}
