// Stand-in for the analytics plugin's balancer helpers: its logger and the suspending OkHttp call.
package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Log
import com.npaw.shared.extensions.Logger
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private val balancerLogger = Logger("Balancer")

val Log.balancer: Logger
    get() = balancerLogger

/**
 * Suspends until the call's response comes, fails with its IOException, and cancels the call when
 * the coroutine is cancelled.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = continuation.resume(response)
        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
    })
}
