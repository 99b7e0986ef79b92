package com.dortezo.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job

/**
 * A data class, so two detections of the same address compare equal.
 */
data class NetworkAddress(val ip: String, val interfaceName: String)

/**
 * Finds the private IPv4 address of the Wi-Fi, Ethernet or hotspot interface and follows the
 * default network's changes.
 */
class NetworkMonitor(context: Context, scope: CoroutineScope) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val _network = MutableStateFlow(detect())
    val network: StateFlow<NetworkAddress?> = _network.asStateFlow()

    init {
        // Each change of the default network is detected again, so the flow always holds the current address.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { _network.value = detect() }
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) { _network.value = detect() }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { _network.value = detect() }
            // Without a default network only a hotspot can remain.
            override fun onLost(network: Network) { _network.value = hotspot() }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        // Follows the network for as long as the scope lives.
        scope.coroutineContext.job.invokeOnCompletion { connectivity.unregisterNetworkCallback(callback) }
    }

    /**
     * Blocking; the active Wi-Fi or Ethernet network first, then a hotspot interface.
     */
    fun detect(): NetworkAddress? {
        val active = connectivity.activeNetwork
        val capabilities = active?.let(connectivity::getNetworkCapabilities)
        val properties = active?.let(connectivity::getLinkProperties)
        val local = properties?.takeIf { capabilities == null || TRANSPORTS.any(capabilities::hasTransport) }?.let { link ->
            // Loopback counts only because it is what the system reported for this network.
            val address = link.linkAddresses.map { it.address }.firstOrNull { isPrivate(it) || it is Inet4Address && it.isLoopbackAddress }
            val name = link.interfaceName
            if (address != null && name != null) NetworkAddress(address.hostAddress.orEmpty(), name) else null
        }
        return local ?: hotspot()
    }

    /**
     * A hotspot is not the default network, so its interface is looked up by name.
     */
    private fun hotspot(): NetworkAddress? = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && HOTSPOT_PREFIXES.any(it.name::startsWith) }
            .firstNotNullOfOrNull { face ->
                face.inetAddresses.toList().firstOrNull(::isPrivate)?.let { NetworkAddress(it.hostAddress.orEmpty(), face.name) }
            }
    }.getOrNull()

    private fun isPrivate(address: InetAddress) =
        address is Inet4Address && (address.isSiteLocalAddress || address.isLinkLocalAddress)

    private companion object {
        val TRANSPORTS = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET)
        val HOTSPOT_PREFIXES = listOf("ap", "swlan", "wlan")
    }
}
