package com.mirafen.sip

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Watches the default network and tells [LinphoneManager] when it has changed, not on every
 * callback.
 *
 * A change is only acted on once it has held for [SETTLE_MS]. A change of transport between
 * two known transports is not reported.
 */
object NetworkWatcher {

    private const val SETTLE_MS = 2_000L

    // Temporary-address bit in LinkAddress.getFlags().
    private const val IFA_F_TEMPORARY = 1

    /**
     * What about the default network is compared to decide whether it has changed.
     */
    data class Fingerprint(
        val network: String,
        val type: Int,
        val addresses: Set<String>,
    )

    /**
     * The sorted addresses of [lp], leaving out link-local, loopback and temporary ones.
     */
    fun addressesOf(lp: LinkProperties): Set<String> =
        lp.linkAddresses
            .filter { !it.address.isLinkLocalAddress && !it.address.isLoopbackAddress }
            .filterNot { it.flags and IFA_F_TEMPORARY != 0 }
            .mapTo(sortedSetOf()) { it.address.hostAddress ?: "" }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tags this object's posts so removeCallbacksAndMessages clears only them on the shared main
     * looper.
     */
    private val TOKEN = Any()

    private var manager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    private var applied: Fingerprint? = null
    private var pending: Fingerprint? = null

    fun start(context: Context) {
        if (callback != null) return
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // Transport and addresses are both read as they are now.
                seen(Fingerprint(network.toString(), typeOf(cm, network), addressesOf(lp)))
            }

            override fun onLost(network: Network) {
                handler.removeCallbacksAndMessages(TOKEN)
                // The next network seen becomes a fresh baseline rather than a change.
                applied = null
                pending = null
            }
        }
        runCatching {
            // Follows the default network, not the active one.
            cm.registerDefaultNetworkCallback(cb, handler)
            // Set only if registration didn't throw, so a failed start can be tried again.
            manager = cm
            callback = cb
        }
    }

    /**
     * The first transport of Wi-Fi, cellular, Ethernet and VPN that [network] has, or -1.
     */
    private fun typeOf(cm: ConnectivityManager, network: Network): Int {
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            ?: return -1
        return listOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_VPN,
        ).firstOrNull { caps.hasTransport(it) } ?: -1
    }

    fun stop() {
        runCatching {
            callback?.let { manager?.unregisterNetworkCallback(it) }
        }
        handler.removeCallbacksAndMessages(TOKEN)
        callback = null
        manager = null
        applied = null
        pending = null
    }

    private fun seen(fingerprint: Fingerprint) {
        val before = applied
        // The first fingerprint after start or a lost network only sets the baseline and is never
        // reported.
        if (before == null) {
            applied = fingerprint
            return
        }
        if (fingerprint == before) {
            // Identical — cancel anything in flight, so a change that reverted is not reported.
            handler.removeCallbacksAndMessages(TOKEN)
            pending = null
            return
        }
        // The running timer is left alone, so repeats of one state don't push its deadline back.
        if (fingerprint == pending) return // the same new state, already waiting
        pending = fingerprint
        // A different new state replaces the waiting one and restarts the full SETTLE_MS wait.
        handler.removeCallbacksAndMessages(TOKEN)
        handler.postAtTime({ settle(before) }, TOKEN, SystemClock.uptimeMillis() + SETTLE_MS)
    }

    private fun settle(before: Fingerprint) {
        val after = pending ?: return
        pending = null
        // Applied even when not reported, so later changes are compared against the new transport.
        // Example: Wi-Fi to cellular updates this silently, while -1 to Wi-Fi is reported.
        applied = after
        // A move between two known transports is not reported.
        val typeMoved = after.type != before.type &&
            after.type != -1 && before.type != -1
        if (typeMoved) return
        LinphoneManager.onNetworkChanged()
    }
}
