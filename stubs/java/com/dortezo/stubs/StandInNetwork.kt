/*
 * Stand-in for the phone's network (not a real device): gives Robolectric's ConnectivityManager an active Wi-Fi
 * network that carries an address of this machine, so the app's NetworkMonitor finds it as it would on a phone.
 */
package com.dortezo.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object StandInNetwork {
    /** This machine's loopback address, as Java reports it. */
    val LOOPBACK: String = InetAddress.getLoopbackAddress().hostAddress!!

    /** Connects the stand-in Wi-Fi with the given address (null: disconnected) and tells registered callbacks. */
    fun connect(context: Context, ip: String?, interfaceName: String = "wlan0") {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        val shadow = shadowOf(manager)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val link = LinkProperties()
        link.interfaceName = interfaceName
        if (ip != null) link.addLinkAddress(LinkAddress(InetAddress.getByName(ip), 8))
        shadow.setNetworkCapabilities(network, capabilities)
        shadow.setLinkProperties(network, link)
        shadow.networkCallbacks.forEach {
            it.onCapabilitiesChanged(network, capabilities)
            it.onLinkPropertiesChanged(network, link)
        }
    }
}
