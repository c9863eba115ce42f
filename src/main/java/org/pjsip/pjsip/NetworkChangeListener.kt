/*
 * Bridges the platform's default-network callback to the abstract onNetworkChanged. register
 * stores the context and subscribes. Each available or lost event re-reads the type through
 * getNetworkType. unregister clears the context first, so a late event finds none and is ignored.
 */
package org.pjsip.pjsip

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import network.getNetworkType

/**
 * Calls onNetworkChanged with the network type whenever the default network comes or goes.
 */
abstract class NetworkChangeListener {

    private var context: Context? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = changed()
        override fun onLost(network: Network) = changed()
    }

    abstract fun onNetworkChanged(networkType: String)

    private fun changed() {
        context?.let { onNetworkChanged(getNetworkType(it)) }
    }

    fun register(context: Context) {
        this.context = context
        connectivity(context).registerDefaultNetworkCallback(callback)
    }

    fun unregister(context: Context) {
        // A repeated unregister, or one without a register, stops here instead of removing a
        // callback the platform doesn't hold.
        if (this.context == null) return
        this.context = null
        connectivity(context).unregisterNetworkCallback(callback)
    }

    private fun connectivity(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
