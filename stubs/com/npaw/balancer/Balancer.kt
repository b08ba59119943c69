// Stand-in for the analytics plugin's balancer: it holds the OkHttpClient through which the
// local proxy sends the player's requests to their origin.
package com.npaw.balancer

import com.npaw.NpawBalancerProvider
import okhttp3.OkHttpClient

class Balancer(val client: OkHttpClient)

class NPAWBalancer(val balancer: Balancer) {
    init {
        NpawBalancerProvider.register(this)
    }
}
