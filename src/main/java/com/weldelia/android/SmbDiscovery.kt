/*
 * Finds SMB shares on the local network through Android's DNS-SD browsing for "_smb._tcp." and
 * publishes them as a name-sorted list in servers, with a user-facing message in status. start()
 * takes a multicast lock and begins browsing. Each found service is resolved into an SmbServer,
 * and each lost one is removed by name. stop() ends browsing and releases the lock. The active
 * flag makes repeated start or stop calls no-ops and drops resolve results that arrive after
 * stop().
 */
package com.weldelia.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager

import kotlinx.coroutines.flow.MutableStateFlow

class SmbDiscovery(context: Context) {
    private val manager = context.getSystemService(NsdManager::class.java)
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
    /**
     * Because the lock is not reference counted, a single release() frees it however many times it
     * was acquired.
     */
    private val multicast = wifi.createMulticastLock("m1player-smb-discovery").apply { setReferenceCounted(false) }
    private var active = false

    val servers = MutableStateFlow<List<SmbServer>>(emptyList())
    val status = MutableStateFlow("")

    private val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            status.value = "自动发现不可用，可手动输入主机地址"
            // Calling stop() resets active and frees the lock, so start() can be tried again.
            stop()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            status.value = "已停止查找"
        }

        override fun onDiscoveryStarted(serviceType: String) {
            status.value = "正在查找局域网共享…"
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            servers.value = servers.value.filterNot { it.name == service.serviceName }
        }

        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onServiceFound(service: NsdServiceInfo) {
            manager.resolveService(service, object : NsdManager.ResolveListener {
                override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(info: NsdServiceInfo) {
                    if (!active) return
                    val raw = info.host?.hostAddress ?: return
                    // IPv6 literals are bracketed; the default SMB port is left out
                    val host = if (':' in raw) "[$raw]" else raw
                    val port = if (info.port == 445) "" else ":${info.port}"
                    val server = SmbServer(info.serviceName, "$host$port")
                    // Any entry with the same name is replaced, so a service that is resolved
                    // twice appears only once.
                    servers.value = (servers.value.filterNot { it.name == server.name } + server)
                        .sortedBy { it.name.lowercase() }
                    status.value = "找到 ${servers.value.size} 台设备"
                }
            })
        }
    }

    fun start() {
        if (active) return
        active = true
        // A failure from either the lock or discovery goes to the shared failure path, which
        // resets state through stop().
        runCatching {
            multicast.acquire()
            manager.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure {
            status.value = "自动发现不可用，可手动输入主机地址"
            stop()
        }
    }

    fun stop() {
        if (!active) return
        active = false
        // A failure here is swallowed so that the lock is still released.
        runCatching { manager.stopServiceDiscovery(listener) }
        if (multicast.isHeld) multicast.release()
    }
}
