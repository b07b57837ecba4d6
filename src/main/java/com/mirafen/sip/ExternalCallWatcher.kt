package com.mirafen.sip

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.Observer
import app.enrollment.ApiClient
import androidx.core.content.ContextCompat
import app.account.loadAccount
import app.account.loadToken
import com.mirafen.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.linphone.core.Call
import app.calls.PresenceStatus
import secure.SecureStore

// Sets the presence to BUSY while ANOTHER app holds a phone call (a cellular call or a
// call in a different SIP app), and hands presence back to the status the contact is
// meant to see once that call is over. A call THIS app is on is left alone here, except
// that its end starts a short grace period.
object ExternalCallWatcher {

    private const val TAG = "MirafenSip"
    private const val BUSY = "busy"
    private const val PREFS = "mirafen.externalcall"

    // Whether BUSY is held for another app's call, and the status to hand back afterwards.
    private const val K_ACTIVE = "active"
    private const val K_BASE_STATE = "base_state"
    private const val K_BASE_MESSAGE = "base_message"

    /** How long a BUSY raised by ANOTHER app's call may be held before the status is
     *  given back anyway, in case the end of that call was never observed. */
    private const val MAX_HOLD_MS = 3 * 60 * 60 * 1000L

    /** Poll interval while BUSY is held, in case the end of the call is never reported. */
    private const val WATCH_MS = 30_000L

    /** How long a change to clear BUSY must last before it is applied. */
    private const val SETTLE_CLEAR_MS = 1_500L

    /** How long a change to BUSY must last before it is applied. */
    private const val SETTLE_BUSY_MS = 1_000L

    /** A failed publish is retried up to [RETRY_LIMIT] times, waiting [RETRY_MS] times the
     *  attempt number between tries. */
    private const val RETRY_MS = 15_000L
    private const val RETRY_LIMIT = 4

    /** After a call of our own ends, its leftover audio mode is not taken for another
     *  app's call for this long. */
    private const val OWN_CALL_GRACE_MS = 3_000L

    // Handler tokens, so each kind of pending work can be cancelled on its own.
    private val TOKEN_APPLY = Any()
    private val TOKEN_RETRY = Any()
    private val TOKEN_GRACE = Any()
    private val TOKEN_WATCH = Any()

    // Main-thread apply generation. Bumped on every edge, on stop and on a user choice, so a
    // deferred [apply] or a retry queued for an older edge does nothing when it runs.
    private val handler = Handler(Looper.getMainLooper())
    // Volatile: a publish result checks it on the IO thread.
    @Volatile private var generation = 0

    // Publishes run on a scope of their own, independent of any caller.
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var app: Context? = null
    private var audio: AudioManager? = null

    /** Set when the user chose a status while BUSY was held; BUSY stays off until no other
     *  app is on a call. */
    private var suppressed = false

    // Listeners for the pre-API-31 path (playback and call state), and the API 31+ mode listener.
    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null
    private var phoneListener: PhoneStateListener? = null
    private var modeListener: AudioManager.OnModeChangedListener? = null

    /** Watches the call of our own. */
    private var ownCallObserver: Observer<Call?>? = null

    /** The last audio mode seen, and the one before it. */
    private var lastMode = Int.MIN_VALUE
    private var prevMode = Int.MIN_VALUE

    /** An audio mode left over from a cellular call's end, which does not count as a call
     *  of another app. Cleared as soon as the mode changes to something else. */
    private var staleMode: Int? = null

    /** When a call of OUR OWN last ended. */
    private var ownCallEndedAt = 0L

    /** When the current BUSY hold began; 0 while none is held. */
    private var heldSince = 0L

    fun start(context: Context) {
        // A second start while running does nothing.
        if (app != null) return
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(AudioManager::class.java)
        if (manager == null) {
            Log.w(TAG, "no AudioManager; calls in other apps will not change the status")
            return
        }
        // These are set only once an AudioManager exists, so a start without one leaves the
        // watcher stopped and a later start can try again.
        app = appContext
        audio = manager

        // API 31+ reports audio-mode changes directly; older releases fall back to
        // playback and call-state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener = AudioManager.OnModeChangedListener { evaluate() }
            modeListener = listener
            manager.addOnModeChangedListener(ContextCompat.getMainExecutor(appContext), listener)
        } else {
            legacyListeners(appContext, manager)
        }
        ownCallObserver = Observer<Call?> { call ->
            if (call == null) {
                ownCallEndedAt = SystemClock.elapsedRealtime()
                handler.removeCallbacksAndMessages(TOKEN_GRACE)
                // Look again once the grace period is over.
                handler.postAtTime({ evaluate() }, TOKEN_GRACE,
                    SystemClock.uptimeMillis() + OWN_CALL_GRACE_MS + 100)
            }
            evaluate()
        }.also(LinphoneManager.currentCall::observeForever)
        evaluate()
    }

    fun stop() {
        val context = app ?: return
        // Any apply, retry or publish result queued before this sees a stale generation and does
        // nothing.
        generation++
        handler.removeCallbacksAndMessages(TOKEN_APPLY)
        handler.removeCallbacksAndMessages(TOKEN_RETRY)
        handler.removeCallbacksAndMessages(TOKEN_GRACE)
        handler.removeCallbacksAndMessages(TOKEN_WATCH)
        modeListener?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // removeOnModeChangedListener exists only from API 31, hence the version check.
                runCatching { audio?.removeOnModeChangedListener(it) }
            }
        }
        modeListener = null
        playbackCallback?.let { runCatching { audio?.unregisterAudioPlaybackCallback(it) } }
        playbackCallback = null
        phoneListener?.let {
            runCatching {
                context.getSystemService(TelephonyManager::class.java)?.listen(it, PhoneStateListener.LISTEN_NONE)
            }
        }
        phoneListener = null
        ownCallObserver?.let { LinphoneManager.currentCall.removeObserver(it) }
        ownCallObserver = null

        // Hand the stored status back if BUSY is still held.
        if (active(context)) {
            val (base, message) = storedBase(context)
            // The marker is cleared before sending, so it is off even if the send below fails.
            // This send has no generation check and no retries.
            record(context, false, base, message)
            val sip = loadAccount(context)
            val token = loadToken(context)
            if (sip != null && token != null) {
                // Saved as shown before the send is known to succeed, unlike publish, which saves
                // only once confirmed.
                PresenceStatus.saveStatus(context, base, message)
                io.launch {
                    runCatching { ApiClient.sendPresence(sip, token, base, message) }
                        .onFailure { Log.w(TAG, "could not hand the status back on the way out: $it") }
                }
            }
        }
        audio = null
        app = null
        // The marker in prefs is kept, but the in-memory state is reset so a later start begins
        // from nothing.
        suppressed = false
        lastMode = Int.MIN_VALUE
        prevMode = Int.MIN_VALUE
        staleMode = null
        heldSince = 0L
    }

    /** Looks at the current state again, if the watcher is running. */
    fun recheck() {
        if (app != null) evaluate()
    }

    /**
     * The user set a status from the picker while this app may hold Busy for another app's
     * call. Honour the choice and stand back: retract anything pending, store the chosen
     * status as the base and clear the marker, and suppress BUSY until no other app is on
     * a call.
     */
    fun userChoseStatus(context: Context, state: String, message: String) {
        // Does nothing unless BUSY is marked as held.
        if (!active(context)) return
        // TOKEN_GRACE is left pending on purpose: the look after our own call ends is still
        // wanted.
        generation++
        handler.removeCallbacksAndMessages(TOKEN_APPLY)
        handler.removeCallbacksAndMessages(TOKEN_RETRY)
        handler.removeCallbacksAndMessages(TOKEN_WATCH)
        heldSince = 0L
        // The user's choice becomes the base with the marker off, so a later clear cannot bring
        // back the older status.
        record(context, false, state, message)
        suppressed = true
    }

    /**
     * Decide whether the status should read BUSY and, if that differs from what is held,
     * schedule the change after a short settle time.
     */
    private fun evaluate() {
        val context = app ?: return
        // With no AudioManager the mode reads as MODE_NORMAL, which never counts as a call.
        val mode = audio?.mode ?: AudioManager.MODE_NORMAL

        noteMode(mode)
        val holding = active(context)
        // A marker left from before a restart starts with heldSince 0, so the hold is timed from
        // this look.
        if (holding && heldSince == 0L) heldSince = SystemClock.elapsedRealtime()
        if (holding && SystemClock.elapsedRealtime() - heldSince > MAX_HOLD_MS) {
            // Held longer than any real call runs: the current mode no longer counts as a call.
            Log.w(TAG, "Busy held for over 3h; giving the status back")
            // Marking the current mode stale makes otherAppIsOnACall false for it, so a clear is
            // scheduled. The mark stays until the mode changes.
            staleMode = mode
        }
        if (holding) {
            watch()
        } else {
            heldSince = 0L
            handler.removeCallbacksAndMessages(TOKEN_WATCH)
        }

        val otherCall = otherAppIsOnACall(mode)
        // Suppression ends at the first look with no other call, so the next call in another app
        // raises BUSY again.
        if (!otherCall) suppressed = false
        val busy = otherCall && !suppressed
        // A pending apply for the opposite value stays queued; apply re-reads the mode and drops
        // it.
        if (busy == holding) return // already where it should be

        // Each edge takes a new generation and replaces the pending apply, so only the last edge
        // within the settle time takes effect.
        val myGeneration = ++generation
        handler.removeCallbacksAndMessages(TOKEN_APPLY)
        handler.postAtTime({ apply(context, busy, myGeneration) }, TOKEN_APPLY,
            SystemClock.uptimeMillis() + if (busy) SETTLE_BUSY_MS else SETTLE_CLEAR_MS)
    }

    /**
     * Tracks audio-mode changes. A change from MODE_IN_CALL to MODE_IN_COMMUNICATION with no
     * call of our own up is left over from a cellular call, so that mode is marked stale
     * until the mode changes to something else.
     */
    private fun noteMode(mode: Int) {
        val last = lastMode
        if (mode == last) return
        // NORMAL → IN_CALL → IN_COMMUNICATION marks IN_COMMUNICATION stale; IN_COMMUNICATION →
        // IN_CALL → IN_COMMUNICATION does not, because prevMode was already IN_COMMUNICATION.
        if (last == AudioManager.MODE_IN_CALL && mode == AudioManager.MODE_IN_COMMUNICATION &&
            prevMode != AudioManager.MODE_IN_COMMUNICATION && LinphoneManager.currentCall.value == null
        ) {
            staleMode = mode
            Log.i(TAG, "audio mode $mode left over from the cellular call, not a call of its own")
        } else {
            val stale = staleMode
            // Returning later to the formerly stale mode counts as a call again.
            if (stale != null && mode != stale) staleMode = null
        }
        // Both start at Int.MIN_VALUE, so the first mode seen is always recorded.
        prevMode = lastMode
        lastMode = mode
    }

    private fun apply(context: Context, busy: Boolean, myGeneration: Int) {
        if (myGeneration != generation) return // a newer edge or stop superseded this one
        // Re-read the mode: the other call may have ended during the settle time.
        val stillBusy = otherAppIsOnACall(audio?.mode ?: AudioManager.MODE_NORMAL) && !suppressed
        if (stillBusy != busy) return // conditions changed during settle
        if (busy == active(context)) return // already reflected
        // Nothing is recorded, so a later look schedules the change again.
        if (SecureStore(context).read("api_token") == null) return // not provisioned

        if (busy) {
            heldSince = SystemClock.elapsedRealtime() // when the hold began, for the 3h cap
            watch()
            // The base comes from the status shown now, minus our own Busy label.
            val (base, message) = baseToRestore(context)
            // The marker is set before publishing. A failed BUSY publish has no onGaveUp, so the
            // marker stays on and a later clear still hands the base back.
            record(context, true, base, message)
            publish(context, BUSY, context.getString(R.string.presence_busy), myGeneration)
        } else {
            heldSince = 0L
            handler.removeCallbacksAndMessages(TOKEN_WATCH)
            val (base, message) = storedBase(context)
            // The marker is turned off first; onGaveUp turns it back on only if no newer edge has
            // come.
            record(context, false, base, message)
            publish(context, base, message, myGeneration) {
                // Clearing failed: mark BUSY as held again so the watch tries once more.
                Log.w(TAG, "clearing Busy failed; the override stays owed")
                record(context, true, base, message)
                heldSince = SystemClock.elapsedRealtime()
                watch()
            }
        }
    }

    /** Before API 31, audio playback and call-state changes trigger the evaluation. */
    private fun legacyListeners(context: Context, manager: AudioManager) {
        val callback = object : AudioManager.AudioPlaybackCallback() {
            // The playback configs are ignored; the decision rests on the audio mode alone.
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) = evaluate()
        }
        playbackCallback = callback
        runCatching { manager.registerAudioPlaybackCallback(callback, handler) }
        val telephony = context.getSystemService(TelephonyManager::class.java)
        if (telephony != null) {
            val listener = object : PhoneStateListener() {
                // The call state itself is ignored; the look reads the audio mode.
                override fun onCallStateChanged(state: Int, incomingNumber: String?) = evaluate()
            }
            phoneListener = listener
            runCatching { telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE) }
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun active(context: Context): Boolean =
        prefs(context).getBoolean(K_ACTIVE, false)

    /** The status currently shown, to hand back once the other call ends. */
    private fun baseToRestore(context: Context): Pair<String, String> =
        notOurs(context, PresenceStatus.loadStatusState(context), PresenceStatus.loadStatusMessage(context))

    /** A base carrying our own Busy label is not a real base: turn it back into a plain status. */
    private fun notOurs(context: Context, state: String, message: String): Pair<String, String> {
        if (message != context.getString(R.string.presence_busy)) return state to message
        // ("busy", Busy label) becomes ("available", ""); ("away", Busy label) becomes ("away",
        // "").
        return if (state == BUSY) "available" to "" else state to ""
    }

    private fun otherAppIsOnACall(mode: Int): Boolean {
        // A call of our own is not another app's call, nor is its audio right after it ends.
        if (LinphoneManager.currentCall.value != null) return false
        // For 3000 ms after our own call ends, any in-call mode is taken as its leftover.
        if (SystemClock.elapsedRealtime() - ownCallEndedAt < OWN_CALL_GRACE_MS) return false
        // A mode left over from a cellular call does not count.
        val stale = staleMode
        if (stale != null && mode == stale) return false
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Publish [state]/[message] and save it as the shown status once confirmed. A failed
     * publish is retried on the main thread while [generation] still matches; after
     * [RETRY_LIMIT] retries [onGaveUp] is called, if given.
     */
    private fun publish(
        context: Context, state: String, message: String, myGeneration: Int,
        attempt: Int = 0, onGaveUp: (() -> Unit)? = null,
    ) {
        io.launch {
            val result = runCatching { ApiClient.sendPresenceForContext(context, state, message) }
            // A superseded result is dropped, even a success, so the shown status is not saved for
            // it.
            if (myGeneration != generation) return@launch // a newer edge won; don't touch shared state
            result.fold(
                onSuccess = {
                    PresenceStatus.saveStatus(context, state, message)
                    Log.i(TAG, "status published as $state for a call in another app")
                },
                onFailure = {
                    if (attempt >= RETRY_LIMIT) {
                        Log.w(TAG, "gave up publishing status $state after ${attempt + 1} attempts")
                        // Runs on the main thread, and only if no newer edge has come meanwhile.
                        if (onGaveUp != null) handler.post { if (myGeneration == generation) onGaveUp() }
                        return@fold
                    }
                    handler.postAtTime({
                        if (myGeneration == generation) publish(context, state, message, myGeneration, attempt + 1, onGaveUp)
                    }, TOKEN_RETRY, SystemClock.uptimeMillis() + RETRY_MS * (attempt + 1))
                },
            )
        }
    }

    private fun record(context: Context, active: Boolean, state: String, message: String) =
        prefs(context).edit()
            .putBoolean(K_ACTIVE, active).putString(K_BASE_STATE, state).putString(K_BASE_MESSAGE, message).apply()

    private fun storedBase(context: Context): Pair<String, String> {
        val prefs = prefs(context)
        // Without a stored base, the status handed back is "available" with an empty message.
        return notOurs(context, prefs.getString(K_BASE_STATE, "available") ?: "available", prefs.getString(K_BASE_MESSAGE, "") ?: "")
    }

    /** Looks again after [WATCH_MS], replacing any pending look. */
    private fun watch() {
        handler.removeCallbacksAndMessages(TOKEN_WATCH)
        handler.postAtTime({ evaluate() }, TOKEN_WATCH, SystemClock.uptimeMillis() + WATCH_MS)
    }
}
