// Stand-in for the video player SDK: ads, ad breaks and what the ad events carry.
package com.bitmovin.player.api.advertising

open class AdData

class Ad(val data: AdData? = null, val mediaFileUrl: String? = null)

class AdBreak

enum class AdQuartile(val percentage: Double) {
    FIRST_QUARTILE(0.25),
    MIDPOINT(0.5),
    THIRD_QUARTILE(0.75),
    COMPLETED(1.0)
}

enum class AdSourceType {
    IMA,
    PROGRESSIVE
}
