/*
 * Holds a Balancer together with a Ktor server engine; the class is private, so only this file can
 * use it.
 */
package com.npaw.bitmovin

import com.npaw.balancer.Balancer
import io.ktor.server.engine.ApplicationEngine

private data class BalancerProxy(val balancer: Balancer, val engine: ApplicationEngine)
