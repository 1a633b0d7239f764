package com.weldelia.android

import androidx.compose.runtime.DisposableEffectResult

/**
 * The SMB login screen's discovery effect: it ends when the effect is disposed.
 */
class SmbLoginDiscoveryDisposable(private val discovery: SmbDiscovery) : DisposableEffectResult {
    /**
     * Stops discovery when this effect leaves composition or its keys change.
     */
    override fun dispose() = discovery.stop()
}
