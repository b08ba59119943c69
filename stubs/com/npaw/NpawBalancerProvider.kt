// Stand-in for the analytics plugin: gives the balancer that the app created.
package com.npaw

import com.npaw.balancer.NPAWBalancer

object NpawBalancerProvider {
    @Volatile
    private var instance: NPAWBalancer? = null

    fun getInstance(): NPAWBalancer? = instance

    internal fun register(balancer: NPAWBalancer) {
        instance = balancer
    }
}
