@file:JvmName("Balancer")

package com.npaw.bitmovin

import com.bitmovin.player.api.network.HttpRequest
import com.bitmovin.player.api.network.NetworkConfig
import com.bitmovin.player.api.network.PreprocessHttpRequestCallback
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.balancer
import com.npaw.shared.extensions.Log
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Errors from the async blocks below reach their awaiting callers, not this handler; the supervisor
 * job keeps one failed redirect from cancelling the later ones.
 */
private val bitmovinCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, ex ->
    Log.balancer.error("Bitmovin: $ex")
})

@get:JvmName("getNetworkConfig")
val NPAWBalancer.networkConfig: NetworkConfig
    get() = NetworkConfig(PreprocessHttpRequestCallback { type, request ->
        val deferredRedirectedRequest = bitmovinCoroutineScope.async {
            // The request is changed in place and the same instance is returned.
            request.url = request.url.redirectToProxy(proxy)
            request
        }
        // The task is run right away, so the returned future is already completed
        FutureTask<HttpRequest> {
            // Blocks the calling thread until the redirect finishes. An exception rethrown here is
            // kept by the FutureTask and only surfaces from get() as an ExecutionException.
            runBlocking {
                deferredRedirectedRequest.await()
            }
        }.also { it.run() }
    })

/**
 * The existing response callback is passed through unchanged.
 */
@JvmName("getNetworkConfig")
fun NetworkConfig.withBalancer(npawPlugin: NPAWBalancer) = NetworkConfig(PreprocessHttpRequestCallback { type, request ->
    // The task is run right away, so the returned future is already completed
    FutureTask<HttpRequest> {
        // Runs the existing request callback first and waits for its result. With no callback, or
        // a null result, the original request is used.
        val preprocessedRequest = preprocessHttpRequestCallback?.preprocessHttpRequest(type, request)?.get() ?: request
        val deferredRedirectedRequest = bitmovinCoroutineScope.async {
            preprocessedRequest.url = preprocessedRequest.url.redirectToProxy(proxy)
            preprocessedRequest
        }
        runBlocking {
            deferredRedirectedRequest.await()
        }
    }.also { it.run() }
}, preprocessHttpResponseCallback)
