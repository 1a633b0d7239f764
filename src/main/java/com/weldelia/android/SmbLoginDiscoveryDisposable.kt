package com.weldelia.android

import androidx.compose.runtime.DisposableEffectResult

/**
 * SmbLogin屏库发现处置句柄
 */
class SmbLoginDiscoveryDisposable(private val discovery: SmbDiscovery) : DisposableEffectResult {
    /**
     * Stops discovery when this effect leaves composition or its keys change.
     */
    override fun dispose() = discovery.stop()
}
