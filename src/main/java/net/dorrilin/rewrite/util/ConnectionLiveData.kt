/*
 * Publishes true while at least one network with the internet capability is known to be up, and
 * false otherwise, for as long as the LiveData has active observers. onActive clears the network
 * set, posts that it is empty, and registers a fresh callback. onAvailable adds a network only if
 * its current capabilities report internet, and onLost removes one; each change posts the result
 * again. onInactive unregisters the callback made by the latest onActive, so the two must
 * alternate.
 */
package net.dorrilin.rewrite.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.LiveData

class ConnectionLiveData(context: Context) : LiveData<Boolean>() {
    private val cm: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * These are the networks counted as connected. Because it is a set, a repeated onAvailable for
     * the same network adds nothing, and one onLost removes it fully.
     */
    internal val validNetworks: MutableSet<Network>
    private val TAG = "ConnectionLiveData"
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    init {
        validNetworks = HashSet<Network>()
    }

    internal fun checkValidNetworks() {
        // postValue can be called from the callback thread, and the value is delivered to
        // observers on the main thread.
        postValue(validNetworks.isNotEmpty())
    }

    override fun onActive() {
        // Networks lost while inactive sent no callback, so the set starts empty; registering
        // reports each network that is up now.
        validNetworks.clear()
        checkValidNetworks()
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        cm.unregisterNetworkCallback(networkCallback)
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                Log.d(TAG, "onAvailable: $network")
                val networkCapabilities = cm.getNetworkCapabilities(network)
                val hasNetworkConnection = networkCapabilities
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                Log.d(TAG, "onAvailable: $network, $hasNetworkConnection")
                // A null result means no capabilities were returned for the network, so it is
                // neither added nor reported.
                hasNetworkConnection?.let {
                    if (it) {
                        // The add runs on the callback thread, as onLost's remove does, so a loss
                        // that follows is always applied after the add.
                        Log.d(TAG, "onAvailable: adding network. $network")
                        validNetworks.add(network)
                        checkValidNetworks()
                    }
                }
            }

            override fun onLost(network: android.net.Network) {
                Log.d(TAG, "onLost: $network")
                validNetworks.remove(network)
                checkValidNetworks()
            }
        }
    }
}
