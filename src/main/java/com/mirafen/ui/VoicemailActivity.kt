/*
 * Shows a list of voicemail messages, plays them, and acts on them. onCreate builds the binding,
 * attaches the adapter whose three handlers call back into this activity, and watches
 * LinphoneManager.currentCall through a CallScreenOpener. Each onResume launches
 * FetchVoicemailsCoroutine, and applyAction launches UpdateVoicemailCoroutine. Playback state
 * lives in mediaPlayer, playbackPosition and stopRunnable on the main-looper handler, and
 * stopPlayback clears all of it, including when the activity stops.
 */
package com.mirafen.ui

import layouts.VoicemailBinding
import tasks.PlaybackProgressTick
import listeners.NavigationClickListener
import app.calls.VoiceMessage
import app.call.VoicemailAdapter
import app.call.CallScreenOpener
import app.call.DelegatingObserver
import app.call.VoicemailActionHandler
import app.call.UpdateVoicemailCoroutine
import app.call.FetchVoicemailsCoroutine
import androidx.viewbinding.ViewBindings
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirafen.sip.LinphoneManager
import com.google.android.material.appbar.MaterialToolbar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch
import com.mirafen.R

class VoicemailActivity : AppCompatActivity() {
    lateinit var binding: VoicemailBinding
    /**
     * The three handlers share one class; the second argument picks play/pause, call back or the options.
     */
    val adapter: VoicemailAdapter = VoicemailAdapter(
        onPlayPause = VoicemailActionHandler(this, 0),
        onCall = VoicemailActionHandler(this, 1),
        onLongPress = VoicemailActionHandler(this, 2)
    )
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var mediaPlayer: MediaPlayer? = null
    var playbackPosition: Long = 0L
    /**
     * Starts empty until a fetch fills it.
     */
    var messages: List<VoiceMessage> = emptyList()

    val stopRunnable: PlaybackProgressTick

    init {
        // Built once with this activity, so stopPlayback can remove this same instance from the
        // handler.
        stopRunnable = PlaybackProgressTick(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val rootView = layoutInflater.inflate(2131427364, null, false)

        // Same failure as generated view binding code when a required child view is absent
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        // The error text is bound to the view with id R.id.empty.
        val errorText = ViewBindings.findChildViewById<View>(rootView, R.id.empty) as TextView? ?: missing(R.id.empty)
        val recycler = ViewBindings.findChildViewById<View>(rootView, R.id.list) as RecyclerView? ?: missing(R.id.list)
        val toolbar = ViewBindings.findChildViewById<View>(rootView, R.id.toolbar) as MaterialToolbar? ?: missing(R.id.toolbar)

        binding = VoicemailBinding(rootView as LinearLayout, errorText, recycler, toolbar)
        setContentView(rootView)

        binding.toolbar.setNavigationOnClickListener(NavigationClickListener(this))

        val layoutManager = LinearLayoutManager(this)
        binding.recycler.layoutManager = layoutManager
        binding.recycler.adapter = adapter

        val currentCall = LinphoneManager.currentCall
        val stateObserver = CallScreenOpener(this, 0)

        val callStateObserver = DelegatingObserver(stateObserver, 0)
        // The observer is registered with this activity as lifecycle owner.
        currentCall.observe(this, callStateObserver)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list is fetched again each time the activity returns to the
        // foreground.
        lifecycleScope.launch(block = FetchVoicemailsCoroutine(this, null))
    }

    override fun onStop() {
        super.onStop()
        // Playback is released whenever the activity is no longer visible.
        stopPlayback()
    }

    /**
     * Only makes the text visible; nothing in this class hides it again.
     */
    fun showError(message: String?) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    fun applyAction(voiceMail: VoiceMessage, s: String, playbackListener: (() -> Unit)?) {
        // Launched in lifecycleScope, so the update is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch(block = UpdateVoicemailCoroutine(this, playbackListener, voiceMail, s, null))
    }

    fun stopPlayback() {
        // Callbacks are removed before the player is released, so a pending tick does not run
        // against a released player.
        handler.removeCallbacks(stopRunnable)
        mediaPlayer?.let { player ->
            try {
                // MediaPlayer.stop throws IllegalStateException in states where stopping is not
                // allowed; that exception is swallowed so release still runs.
                player.stop()
            } catch (ignored: IllegalStateException) {
            }
            player.release()
        }
        // Cleared so later code sees no active player.
        mediaPlayer = null
        playbackPosition = 0L
        adapter.setSelectedId(0L, 0)
    }
}
