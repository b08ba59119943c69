/*
 * Reports where the proxy engine is listening: the first connector it has resolved, or null when
 * the list is empty.
 */
package com.npaw.bitmovin

import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorConfig
import kotlinx.coroutines.CoroutineScope

internal class ProxyConnectorResolver(
    private val proxy: ApplicationEngine
) : suspend CoroutineScope.() -> EngineConnectorConfig? {
    override suspend fun invoke(scope: CoroutineScope): EngineConnectorConfig? =
        proxy.resolvedConnectors().firstOrNull()
}
