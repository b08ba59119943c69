// Stand-in for the analytics plugin: its logger, reached as Log.analytics.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Logger
import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsLogger = Logger("Analytics")

    val SharedLog.analytics: Logger
        get() = analyticsLogger
}
