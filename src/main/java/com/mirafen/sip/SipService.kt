package com.mirafen.sip

import app.calls.SipAccount
import app.account.loadAccount
import app.enrollment.ApiClient
import app.enrollment.ApiException
import app.call.CallNotifications
import com.mirafen.R
import com.mirafen.ui.CallActivity
import com.mirafen.ui.HomeActivity
import foreground.ForegroundServiceHelper
import secure.SecureStore
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.linphone.core.Call
import org.linphone.core.RegistrationState

/**
 * Keeps the SIP stack alive in a foreground service and shows its status
 * notification. If the account is revoked the service signs out and stops
 * itself.
 */
class SipService : LifecycleService() {

    private var refreshing = false

    private fun notification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, "mirafen.service")
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Re-fetches the account config after registration failures and restarts
     * the SIP stack with it.
     */
    fun refreshCredentials() {
        // The flag is shared with syncConfig, so at most one config fetch is in flight. It is read
        // and written only on the main thread, because lifecycleScope resumes there after
        // withContext.
        if (refreshing) return
        val current = loadAccount(this)
        // Plain SIP accounts are not refreshed.
        if (current != null && current.isPlainSip) return
        refreshing = true
        lifecycleScope.launch {
            val fetched = withContext(Dispatchers.IO) {
                runCatching { ApiClient.fetchConfig(this@SipService) }
            }
            // The flag is cleared before the result is handled, so a failure below cannot leave
            // refreshing stuck at true.
            refreshing = false
            fetched.onSuccess { account ->
                val password = SecureStore(this@SipService).read("sip_password")
                // Without a stored password the fetched account cannot register, so the running
                // stack is left as it is.
                if (password == null) return@onSuccess
                Log.i(TAG, "credentials refreshed; restarting the SIP stack")
                LinphoneManager.restart(this@SipService, account, password)
            }.onFailure { e ->
                // 401 = this device is gone for good: sign out and stop instead
                // of endlessly failing registration.
                if (e is ApiException && e.code == 401) {
                    Log.w(TAG, "this device has been revoked; signing out")
                    // Both stores are cleared before stopSelf, so a later start finds no
                    // credentials and stops itself.
                    getSharedPreferences("mirafen.secure", Context.MODE_PRIVATE).edit().clear().apply()
                    getSharedPreferences("mirafen.account", Context.MODE_PRIVATE).edit().clear().apply()
                    stopSelf()
                }
            }
        }
    }

    private fun renderNotification() {
        val call = LinphoneManager.currentCall.value
        val ringing = call?.let {
            it.state == Call.State.IncomingReceived || it.state == Call.State.IncomingEarlyMedia
        } ?: false

        // A ringing call keeps the status notification, and only an answered or outgoing call
        // switches to the call style.
        if (call != null && !ringing) {
            // An active (not ringing) call gets an ongoing CallStyle notification
            // that opens the in-call screen and offers a decline action.
            val peer = call.remoteAddress?.displayName ?: call.remoteAddress?.username ?: ""
            val callScreen = PendingIntent.getActivity(
                this, 3,
                Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val caller = Person.Builder()
                .setName(peer.ifEmpty { getString(R.string.caller_name_unknown) })
                .setImportant(true)
                .build()
            val declineIntent = CallNotifications.createCallActionIntent(
                this, "com.mirafen.DECLINE", 1,
            )
            val n = NotificationCompat.Builder(this, "mirafen.call")
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, declineIntent))
                .setContentIntent(callScreen)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setSilent(true)
                .build()
            showCallForeground(n)
        } else {
            // Otherwise show the registration status.
            showForeground(notification(statusText(LinphoneManager.registration.value)))
        }
    }

    /** During a call: the phoneCall foreground type on API 34+, falling back to
     *  specialUse if the platform refuses it. */
    private fun showCallForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // The call type can be refused at runtime, so the service falls back and stays in
                // the foreground instead of failing.
                ForegroundServiceHelper.startPhoneCall(this, n)
            } catch (e: Exception) {
                Log.w(TAG, "phoneCall foreground type refused; keeping specialUse", e)
                ForegroundServiceHelper.startSpecialUse(this, n)
            }
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, n)
        }
    }

    /** Idle presence: the specialUse foreground type on API 34+; older
     *  versions have no typed foreground service and use the plain call. */
    private fun showForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceHelper.startSpecialUse(this, n)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun statusText(state: RegistrationState?): String = when (state) {
        RegistrationState.Ok -> getString(R.string.notif_state_on)
        RegistrationState.Progress -> getString(R.string.notif_state_connecting)
        RegistrationState.Failed -> getString(R.string.notif_state_offline)
        else -> getString(R.string.notif_state_idle)
    }

    /**
     * Periodically pulls the account config and restarts the stack when it has
     * drifted from what is running, so a server-side change reaches an
     * already-installed app. Never restarts during an active call.
     */
    private fun syncConfig(running: SipAccount) {
        if (running.isPlainSip || refreshing) return
        val prefs = getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Skips when the last sync is under 6 hours old. A negative difference, from a clock set
        // backwards, falls outside the range and syncs at once, as does a first run, where the
        // stored 0 makes the difference huge.
        if (now - prefs.getLong(K_SYNCED_AT, 0) in 0 until CONFIG_SYNC_MS) return
        refreshing = true
        lifecycleScope.launch {
            val fetched = withContext(Dispatchers.IO) {
                runCatching { ApiClient.fetchConfig(this@SipService) }.getOrNull()
            }
            refreshing = false
            fetched ?: return@launch
            // Read again after the fetch, so a password changed meanwhile is the one used and the
            // change is detected.
            val password = SecureStore(this@SipService).read("sip_password") ?: return@launch
            // The timestamp is recorded only when nothing differs or a restart happens. A change
            // found during a call leaves it unset, so the next syncConfig call fetches again.
            if (LinphoneManager.runs(fetched, password)) {
                prefs.edit().putLong(K_SYNCED_AT, now).apply()
                return@launch
            }
            // Never bounce the stack on a live call; retry on the next tick.
            if (LinphoneManager.currentCall.value != null) return@launch
            prefs.edit().putLong(K_SYNCED_AT, now).apply()
            Log.i(TAG, "config changed on the server; restarting the SIP stack")
            LinphoneManager.restart(this@SipService, fetched, password)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // The super call keeps LifecycleService's lifecycle events. Returning null means binding
        // is not supported.
        super.onBind(intent)
        return null
    }

    override fun onCreate() {
        super.onCreate()
        CallNotifications.createChannels(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before any registration state exists.
        showForeground(notification(getString(R.string.notif_state_connecting)))
        // The observers are tied to this service's lifecycle and are removed when it is destroyed.
        LinphoneManager.registration.observe(this) { renderNotification() }
        LinphoneManager.currentCall.observe(this) { renderNotification() }
        LinphoneManager.callState.observe(this) { renderNotification() }
        LinphoneManager.setOnRegistrationFailed { refreshCredentials() }
        // Remove a leftover call notification.
        getSystemService(NotificationManager::class.java)?.cancel(LinphoneManager.RING_NOTIFICATION_ID)
    }

    override fun onDestroy() {
        // The callback is cleared first, so failures during teardown cannot launch a refresh.
        LinphoneManager.setOnRegistrationFailed(null)
        ExternalCallWatcher.stop()
        NetworkWatcher.stop()
        LinphoneManager.stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val account = loadAccount(this)
        val password = SecureStore(this)
            .read("sip_password")
        // START_NOT_STICKY keeps the system from restarting a service that has nothing to
        // register.
        if (account == null || password == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        TelecomBridge.register(this, account)
        LinphoneManager.start(this, account, password)
        // Not for plain SIP accounts.
        if (!account.isPlainSip) ExternalCallWatcher.start(this)
        NetworkWatcher.start(this)
        // Periodic check for config changes made on the server.
        syncConfig(account)
        // START_STICKY: Android restarts the service after it is killed, which
        // repeats registration from the persisted credentials.
        return START_STICKY
    }

    companion object {
        private const val TAG = "MirafenSip"
        private const val SYNC_PREFS = "mirafen.configsync"
        private const val K_SYNCED_AT = "synced_at"
        // Minimum interval between config syncs.
        private const val CONFIG_SYNC_MS = 6 * 60 * 60 * 1000L
        private const val NOTIFICATION_ID = 1001

        /** Restarts the stack on the latest stored credentials if it is running,
         *  and starts the service. No-op before the first sign-in. */
        fun reload(context: Context) {
            val account = loadAccount(context) ?: return
            val password = SecureStore(context)
                .read("sip_password") ?: return
            // If the stack is not running, start() leads to onStartCommand, which starts it with
            // these credentials.
            if (LinphoneManager.isStarted()) {
                LinphoneManager.restart(context, account, password)
            }
            start(context)
        }

        fun start(context: Context) {
            // Without an account, onStartCommand would stop immediately, so the service is not
            // started at all.
            if (loadAccount(context) == null) return
            context.startForegroundService(Intent(context, SipService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SipService::class.java))
        }
    }
}
