/*
 * Runs a local HTTP proxy and rewrites URLs so they point at it. The shared server starts on first
 * access of proxy, bound to loopback with port 0, and sends each upstream request through the
 * balancer's HTTP client. That request yields null when no provider or client exists. The
 * redirectToProxy functions must first learn the engine's actual host and port from its connector
 * before they can build a rewritten URL.
 */
package com.npaw.bitmovin

import com.npaw.NpawBalancerProvider
import com.npaw.balancer.utils.extensions.balancer
import com.npaw.balancer.utils.extensions.await
import com.npaw.shared.extensions.Log
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorConfig
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelinePhase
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

    // The phase added after Call calls finish(), so no later pipeline phases run for a call once
    // it has been handled.
    val afterCall = PipelinePhase("After Call")

    insertPhaseAfter(
        ApplicationCallPipeline.ApplicationPhase.Call,
        afterCall
    )

    intercept(afterCall) {
        finish()
    }

    // The regex matches any path, so every GET goes to ProxyCallHandler.
    routing {
        get(Regex(".*"), ProxyCallHandler(upstreamRequestCaller))
    }
}

internal suspend fun String.redirectToProxy(proxy:ApplicationEngine): String {
    val originalHttpUrl = toHttpUrlOrNull()
    // A string that cannot be parsed is returned unchanged instead of failing.
    if (originalHttpUrl == null) {
        Log.balancer.warn("Proxy: Ignoring redirect for $this - Cannot parse URL")
        return this
    }

    return originalHttpUrl.redirectToProxy(proxy).toString()
}

internal suspend fun HttpUrl.redirectToProxy(proxy: ApplicationEngine): HttpUrl {
    // Since this method could be invoked immediately after proxy start
    // the connectors may not be resolved yet
    // 10s timeout retrieving the connectors
    val proxyConnector = withTimeoutOrNull(timeMillis = 10_000, ProxyConnectorResolver(proxy))

    // Null means no connector resolved within 10 s, so the URL stays unproxied.
    if (proxyConnector == null) {
        Log.balancer.warn("Proxy: Cannot redirect $this - No resolved connectors (proxy not yet ready)")
        return this
    }

    return redirectToProxy(proxyConnector)
}

internal fun HttpUrl.redirectToProxy(proxyConnector: EngineConnectorConfig): HttpUrl {
    // A plain http URL already aimed at the proxy's host and port is returned unchanged, so it is
    // never wrapped twice.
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
