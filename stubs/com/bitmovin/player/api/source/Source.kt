// Stand-in for the video player SDK: the loaded source and its configuration.
package com.bitmovin.player.api.source

class SourceConfig(val url: String, val title: String? = null)

class Source(val config: SourceConfig)
