/*
 * Tracks whether the system reports a network with internet capability and publishes that as a
 * StateFlow. The start method registers one connectivity callback a single time and seeds the flow
 * from the active network. After that, the callbacks keep the flow updated. The isCurrentlyOnline
 * method instead asks the system directly, and falls back to the last flow value when no
 * ConnectivityManager is available.
 */
package com.renmetor.bczh.runtime.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 系统网络连通状态（不是后端可靠性）：
 * - `true` 表示系统报告有可用网络（INTERNET）。
 */
object NetworkReachability {

    private const val TAG = "NetworkReachability"

    /**
     * Starts as true, so observers see online before start has run.
     */
    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    @Volatile
    private var started = false

    fun start(context: Context) {
        // The unlocked check skips the lock once startup is done, and the second check inside the
        // lock stops two threads from registering twice.
        if (started) return
        synchronized(this) {
            if (started) return
            // If the service is missing, start returns without setting started, so a later call
            // tries again.
            val cm = context.applicationContext
                .getSystemService(ConnectivityManager::class.java) ?: return
            _isOnline.value = queryOnline(cm)
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    _isOnline.value = true
                    Log.i(TAG, "network available")
                }

                override fun onLost(network: Network) {
                    // 重新查询当前活动网络
                    _isOnline.value = queryOnline(cm)
                    Log.i(TAG, "network lost, online=${_isOnline.value}")
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    caps: NetworkCapabilities,
                ) {
                    // Reads the capability of the network that changed, which need not be the
                    // active network.
                    _isOnline.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            })
            // Set only after registration returns, so a throwing registration leaves start able to
            // retry.
            started = true
            Log.i(TAG, "started online=${_isOnline.value}")
        }
    }

    fun isCurrentlyOnline(context: Context): Boolean {
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java) ?: return _isOnline.value
        return queryOnline(cm)
    }

    private fun queryOnline(cm: ConnectivityManager): Boolean {
        // Having no active network or no capabilities both count as offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
