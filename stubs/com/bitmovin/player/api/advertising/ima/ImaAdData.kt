// Stand-in for the video player SDK: the data of an ad served through IMA.
package com.bitmovin.player.api.advertising.ima

import com.bitmovin.player.api.advertising.AdData

class ImaAdData(val adTitle: String?) : AdData()
