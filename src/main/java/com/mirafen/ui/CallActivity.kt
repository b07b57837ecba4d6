/*
 * Runs the in-call screen: it wakes the device and shows over the lock screen, builds the view
 * binding from the inflated layout, and hands button clicks to CallActionListener,
 * CallActionClickListener and DialpadKeyListener. Three LinphoneManager LiveData sources
 * (currentCall, callState, videoRequest) are observed through CallStateHandler delegates bound to
 * this activity's lifecycle. updateCallUi turns a call and its state into the title, encryption
 * text, control enablement and video preview, and finishes the activity once the call is Released.
 * The video flags videoEnabled, videoLarge and previewVisible are read and written together by
 * updateCallUi, stopVideoPreview and updateVideoSize. hideTask and showTask run on a main-thread
 * Handler that onDestroy clears.
 */
package com.mirafen.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.call.CallActionClickListener
import app.call.CallActionListener
import app.call.CallScreenWakeUtil
import app.call.CallStateHandler
import app.call.DelegatingObserver
import app.call.DialpadKeyListener
import com.mirafen.sip.LinphoneManager
import com.mirafen.R
import com.google.android.material.button.MaterialButton
import ui.binding.CallBinding
import insets.InsetsListener
import androidx.core.view.WindowCompat
import androidx.viewbinding.ViewBindings
import androidx.core.view.ViewCompat
import android.app.NotificationManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.linphone.core.Call
import org.linphone.core.MediaEncryption

/**
 * All mutable fields are touched on the main thread: LiveData observers are called there and the
 * Handler is bound to the main looper.
 */
class CallActivity : AppCompatActivity() {
  /**
   * Assigned in onCreate before any listener or observer is attached, so handlers can rely on it;
   * reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var binding: CallBinding
  /**
   * Mirrors currentParams.isVideoEnabled as of the last updateCallUi, meaning video is negotiated
   * and not just requested.
   */
  var videoEnabled = false
  /**
   * Chooses the large preview size in updateVideoSize; reset to false by stopVideoPreview and when
   * updateCallUi finds neither video nor a preview.
   */
  var videoLarge = false
  var speakerOn = false

  /**
   * Set true once updateCallUi shows video or the local preview; hideTask and stopVideoPreview do
   * nothing while it is false.
   */
  var previewVisible = false
  val handler = Handler(Looper.getMainLooper())
  var dialog: AlertDialog? = null
  /**
   * Hides the preview only while it is shown, no video is negotiated and the call is still in an
   * outgoing state before answer; after StreamsRunning, for example, it is a no-op.
   */
  val hideTask = object : Runnable {
    override fun run() {
      if (previewVisible && !videoEnabled) {
        // A missing call or a null state leaves the preview as it is.
        LinphoneManager.currentCall.value?.state?.let { state ->
          if (state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress || state == Call.State.OutgoingEarlyMedia || state == Call.State.OutgoingRinging) {
            binding.previewContainer.visibility = View.GONE
            previewVisible = false
          }
        }
      }
    }
  }

  /**
   * Evaluates to false, so the controlsLayout rule in updateCallUi depends on call direction
   * alone.
   */
  val lazyVideoAllowed: Boolean by lazy { false }

  /**
   * Cleared together with subtitleText whenever setKeypadVisible(false) runs.
   */
  val dialedDigits = StringBuilder()

  override fun onCreate(bs: Bundle?) {
    super.onCreate(bs)
    // From API 27 the wake-up goes through CallScreenWakeUtil; older releases use the window flags
    // that were deprecated at that level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      CallScreenWakeUtil.showOverLockScreen(this)
      CallScreenWakeUtil.turnScreenOn(this)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      )
    }
    // Keeps the screen on in both branches for the whole life of the activity.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Edge-to-edge draw: let call UI extend to the screen edges.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // Inflated without a parent; the root is later cast to FrameLayout and set as content view, so
    // a root of any other type throws ClassCastException.
    val root = layoutInflater.inflate(2131427356, null, false)

    // Looks up a required child of the inflated layout and fails with its resource name when absent.
    fun <T : View> requireChild(id: Int): T {
      // Searches the descendants of root for the id.
      return ViewBindings.findChildViewById<T>(root, id)
        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
    }

    // Every lookup below throws if the layout lacks that id, so removing any of these views from
    // the layout crashes onCreate.
    val rootLayout: LinearLayout = requireChild(2131230792)
    val backButton: ImageButton = requireChild(2131230804)
    val menuButton: ImageButton = requireChild(2131230805)
    val headerLayout: LinearLayout = requireChild(2131230806)
    val titleText: TextView = requireChild(2131230839)
    val actionsLayout: LinearLayout = requireChild(2131230869)
    val closeButton: ImageButton = requireChild(2131230882)
    val subtitleText: TextView = requireChild(2131230929)
    val confirmButton: MaterialButton = requireChild(2131230930)
    val footerLayout: LinearLayout = requireChild(2131230931)
    val footerText: TextView = requireChild(2131230942)
    val helpButton: ImageButton = requireChild(2131230985)
    val optionsLayout: LinearLayout = requireChild(2131230986)
    val buttonRow: LinearLayout = requireChild(2131231006)
    val dialpad0: Button = requireChild(2131231018)
    val dialpad1: Button = requireChild(2131231019)
    val dialpad2: Button = requireChild(2131231020)
    val dialpad3: Button = requireChild(2131231021)
    val dialpad4: Button = requireChild(2131231022)
    val dialpad5: Button = requireChild(2131231023)
    val dialpad6: Button = requireChild(2131231024)
    val dialpad7: Button = requireChild(2131231025)
    val dialpad8: Button = requireChild(2131231026)
    val dialpad9: Button = requireChild(2131231027)
    val dialpadPound: Button = requireChild(2131231028)
    val dialpadStar: Button = requireChild(2131231030)
    val overlayButton: ImageButton = requireChild(2131231031)
    val previewView: TextureView = requireChild(2131231044)
    val previewContainer: FrameLayout = requireChild(2131231045)
    val zoomInButton: ImageButton = requireChild(2131231046)
    val zoomOutButton: ImageButton = requireChild(2131231121)
    val captionText: TextView = requireChild(2131231122)
    val timerText: TextView = requireChild(2131231176)
    val counterText: TextView = requireChild(2131231177)
    val previewView2: TextureView = requireChild(2131231200)
    // The root itself serves as previewContainer2 and as the content view.
    val previewContainer2 = root as FrameLayout
    val recordButton: ImageButton = requireChild(2131231268)
    val labelText: TextView = requireChild(2131231269)
    val flashButton: ImageButton = requireChild(2131231342)
    val controlsLayout: LinearLayout = requireChild(2131231343)
    val switchCameraButton: ImageButton = requireChild(2131231349)
    val videoButton: ImageButton = requireChild(2131231371)
    val infoText: TextView = requireChild(2131231372)
    val statusText: TextView = requireChild(2131231373)
    // Arguments are positional, so their order must match the CallBinding constructor exactly.
    binding = CallBinding(
      rootLayout, backButton, menuButton, headerLayout, titleText, actionsLayout, closeButton,
      subtitleText, confirmButton, footerLayout, footerText, helpButton, optionsLayout, buttonRow,
      dialpad0, dialpad1, dialpad2, dialpad3, dialpad4, dialpad5, dialpad6, dialpad7, dialpad8,
      dialpad9, dialpadPound, dialpadStar, overlayButton, previewView, previewContainer,
      zoomInButton, zoomOutButton, captionText, timerText, counterText, previewView2,
      previewContainer2, recordButton, labelText, flashButton, controlsLayout, switchCameraButton,
      videoButton, infoText, statusText
    )
    setContentView(previewContainer2)
    // 24 dp in pixels; at density 2.0 this is 48 px.
    val closeBottomPadding = (24 * resources.displayMetrics.density).toInt()
    // With decor fitting turned off above, window insets for the content reach the root through
    // this listener.
    ViewCompat.setOnApplyWindowInsetsListener(binding.previewContainer2, InsetsListener(closeBottomPadding, 1))
    // CallActionClickListener takes only an index, while CallActionListener also gets the
    // activity; the index is what tells the handlers of each type apart.
    binding.helpButton.setOnClickListener(CallActionClickListener(2))
    binding.closeButton.setOnClickListener(CallActionListener(this, 0))
    binding.backButton.setOnClickListener(CallActionClickListener(0))
    binding.menuButton.setOnClickListener(CallActionClickListener(1))
    binding.zoomOutButton.setOnClickListener(CallActionListener(this, 1))
    binding.recordButton.setOnClickListener(CallActionListener(this, 2))
    binding.galleryButton.setOnClickListener(CallActionListener(this, 3))
    binding.zoomInButton.setOnClickListener(CallActionListener(this, 4))
    binding.overlayButton.setOnClickListener(CallActionListener(this, 5))
    binding.confirmButton.setOnClickListener(CallActionListener(this, 6))
    binding.switchCameraButton.setOnClickListener(CallActionListener(this, 7))
    binding.flashButton.setOnClickListener(CallActionListener(this, 8))
    // The pairing is not in keypad order: optionButton1 sends '0', optionButton11 '#' and
    // optionButton12 '*'.
    val keyPairs = listOf(
      binding.optionButton2 to '1',
      binding.optionButton3 to '2',
      binding.optionButton4 to '3',
      binding.optionButton5 to '4',
      binding.optionButton6 to '5',
      binding.optionButton7 to '6',
      binding.optionButton8 to '7',
      binding.optionButton9 to '8',
      binding.optionButton10 to '9',
      binding.optionButton12 to '*',
      binding.optionButton1 to '0',
      binding.optionButton11 to '#'
    )
    for ((button, key) in keyPairs) {
      button.setOnClickListener(DialpadKeyListener(key, this, 0))
    }
    // Each source gets its own handler index (0, 1, 2); observing with this lifecycle owner
    // removes the observers when the activity is destroyed.
    val currentCallDelegate = CallStateHandler(this, 0)
    LinphoneManager.currentCall.observe(this, DelegatingObserver(currentCallDelegate, 0))
    val callStateDelegate = CallStateHandler(this, 1)
    LinphoneManager.callState.observe(this, DelegatingObserver(callStateDelegate, 0))
    val videoRequestDelegate = CallStateHandler(this, 2)
    LinphoneManager.videoRequest.observe(this, DelegatingObserver(videoRequestDelegate, 0))
  }

  /**
   * Large: height is half the screen and width is three quarters of that, capped at screen width
   * minus 32 dp. With 2400x1080 px at density 2.75: height 1200, 900 against a cap of 992, so 900.
   * Small: 110x160 dp, here 302x440 px.
   */
  fun updateVideoSize() {
    val dm = resources.displayMetrics
    val pxPerDp = dm.density
    val params = binding.previewContainer.layoutParams
    if (videoLarge) {
      params.height = dm.heightPixels / 2
      params.width = minOf(params.height * 3 / 4, dm.widthPixels - (32 * pxPerDp).toInt())
    } else {
      params.width = (110 * pxPerDp).toInt()
      params.height = (160 * pxPerDp).toInt()
    }
    // Assigning layoutParams back requests a new layout; changing the fields alone would not.
    binding.previewContainer.layoutParams = params
    // Icon and description show the action the next tap takes, so a large preview shows zoom-out.
    val iconRes = if (videoLarge) R.drawable.ic_call_zoom_out else R.drawable.ic_call_zoom_in
    binding.zoomInButton.setImageResource(iconRes)
    val descRes = if (videoLarge) R.string.call_zoom_out else R.string.call_zoom_in
    binding.zoomInButton.contentDescription = getString(descRes)
  }

  /**
   * Active shows the video-off icon and the stop label on galleryButton and infoText, and marks
   * the button as checked.
   */
  fun setVideoButtonState(active: Boolean) {
    val iconRes = if (active) R.drawable.ic_call_video_off else R.drawable.ic_call_video_on
    binding.galleryButton.setImageResource(iconRes)
    val labelRes = if (active) R.string.call_video_stop else R.string.call_video_start
    binding.infoText.setText(labelRes)
    setButtonActive(binding.galleryButton, active)
  }

  /**
   * Swaps the background and tints the icon with the theme color for the active or inactive state;
   * resolveAttribute follows references, so typedValue.data holds the final color.
   */
  fun setButtonActive(button: ImageButton, active: Boolean) {
    button.setBackgroundResource(if (active) R.drawable.call_action_button_checked_background else R.drawable.call_action_button_background)
    val attrRes = if (active) R.attr.callActionActiveIconColor else R.attr.callActionInactiveIconColor
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    button.imageTintList = ColorStateList.valueOf(typedValue.data)
  }

  /**
   * Returns early with no preview, no call or negotiated video; otherwise it resets the preview
   * flags, the video button and the connecting text.
   */
  fun stopVideoPreview() {
    if (!previewVisible) return
    val call = LinphoneManager.currentCall.value ?: return
    if (call.currentParams?.isVideoEnabled == true) return
    // Both tasks are cancelled so a pending show cannot reopen the preview after this reset.
    handler.removeCallbacks(hideTask)
    handler.removeCallbacks(showTask)
    previewVisible = false
    videoLarge = false
    setVideoButtonState(false)
    binding.detailText.setText(R.string.call_connecting)
    // A call that already runs its streams is connected, so the connecting text stays hidden.
    binding.detailText.visibility = if (call.state == Call.State.StreamsRunning) View.GONE else View.VISIBLE
  }

  /**
   * Only makes the preview container visible, with no state checks.
   */
  val showTask = object : Runnable {
    override fun run() {
      binding.previewContainer.visibility = View.VISIBLE
    }
  }

  fun updateCallUi(call: Call, state: Call.State?) {
    // Name falls back from display name to username to an empty string.
    binding.counterText.text = call.remoteAddress?.displayName ?: call.remoteAddress?.username ?: ""
    // The initial is the first character of the trimmed name, uppercased: " alice" gives "A"; an
    // empty name gives "", which updateNameLabel hides.
    binding.timerText.text = binding.counterText.text.toString().trim().take(1).uppercase()
    // A null state counts as not incoming.
    val incoming = state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia
    binding.buttonRow.visibility = if (incoming) View.VISIBLE else View.GONE
    binding.rootLayout.visibility = if (incoming) View.GONE else View.VISIBLE
    // The header appears only for an incoming call whose remote side offers video.
    binding.headerLayout.visibility =
      if (incoming && call.remoteParams?.isVideoEnabled == true) View.VISIBLE else View.GONE
    // States not listed, including null, clear the title.
    binding.titleText.text = when (state) {
      Call.State.IncomingReceived,
      Call.State.IncomingEarlyMedia -> "Incoming call"
      Call.State.OutgoingInit,
      Call.State.OutgoingProgress -> "Calling…"
      Call.State.OutgoingRinging -> "Ringing…"
      Call.State.Connected,
      Call.State.StreamsRunning -> "Connected"
      Call.State.Paused,
      Call.State.PausedByRemote -> "On hold"
      Call.State.End,
      Call.State.Released -> "Call ended"
      Call.State.Error -> "Call failed"
      else -> ""
    }
    // No encryption or null params leave the footer text empty.
    binding.footerText.text = when (call.currentParams?.mediaEncryption) {
      MediaEncryption.SRTP -> "Encrypted (SRTP)"
      MediaEncryption.ZRTP -> "Encrypted (ZRTP)"
      MediaEncryption.DTLS -> "Encrypted (DTLS)"
      else -> ""
    }
    binding.galleryButton.isEnabled = !incoming
    // INVISIBLE keeps the controls' space in the layout for outgoing calls.
    binding.controlsLayout.visibility = if (call.dir == Call.Dir.Outgoing || lazyVideoAllowed) View.INVISIBLE else View.VISIBLE
    // Connected, streaming and both paused states count as active.
    val isActive = state == Call.State.Connected || state == Call.State.StreamsRunning || state == Call.State.Paused || state == Call.State.PausedByRemote

    // Outside active states these three buttons are disabled and dimmed to 40% opacity.
    for (button in arrayOf(binding.overlayButton, binding.switchCameraButton, binding.flashButton)) {
      button.isEnabled = isActive
      button.alpha = if (isActive) 1.0f else 0.4f
    }
    // Leaving an active state closes an open keypad, which also clears the dialed digits.
    if (!isActive && binding.footerLayout.visibility == View.VISIBLE) {
      setKeypadVisible(false)
    }
    val isOutgoingActive = state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress || state == Call.State.OutgoingEarlyMedia || state == Call.State.OutgoingRinging
    // True with negotiated video, or in an outgoing state before answer when this side requested
    // video; for example OutgoingRinging with params video on but currentParams video off starts
    // the local preview.
    val previewActive = call.currentParams?.isVideoEnabled == true || (isOutgoingActive && (call.dir == Call.Dir.Outgoing && call.params?.isVideoEnabled == true))

    binding.previewView2.visibility = if (call.currentParams?.isVideoEnabled == true) View.VISIBLE else View.GONE
    videoEnabled = call.currentParams?.isVideoEnabled == true
    // Runs after videoEnabled is updated, since updateNameLabel reads it.
    updateNameLabel()

    binding.previewContainer.visibility = if (videoEnabled || previewActive) View.VISIBLE else View.GONE

    // Negotiated video binds both TextureViews; a preview only starts the local camera view;
    // otherwise only the large size is dropped.
    if (videoEnabled) {
      LinphoneManager.setVideoViews(binding.previewView2, binding.previewView)
      binding.detailText.visibility = View.GONE
      handler.removeCallbacks(hideTask)
      handler.removeCallbacks(showTask)
      previewVisible = true
      setVideoButtonState(true)
      updateVideoSize()
    } else if (previewActive) {
      LinphoneManager.startPreview(binding.previewView)
      previewVisible = true
      setVideoButtonState(true)
      updateVideoSize()
    } else if (videoLarge) {
      videoLarge = false
    }

    // A call that reaches StreamsRunning without video tears down the outgoing preview, as when a
    // video call is answered audio-only.
    if (previewVisible && !videoEnabled && state == Call.State.StreamsRunning) {
      stopVideoPreview()
    }
    // Only Released finishes the screen; End just shows "Call ended".
    if (state == Call.State.Released) finish()
  }

  /**
   * The keypad footer and actionsLayout are shown alternately; hiding the keypad also clears the
   * digits and subtitle.
   */
  fun setKeypadVisible(visible: Boolean) {
    binding.footerLayout.visibility = if (visible) View.VISIBLE else View.GONE
    binding.actionsLayout.visibility = if (!visible) View.VISIBLE else View.GONE
    updateNameLabel()
    if (!visible) {
      dialedDigits.setLength(0)
      binding.subtitleText.text = ""
    }
  }

  /**
   * Empty input is ignored; on success the title shows the transferring text until the next
   * updateCallUi overwrites it.
   */
  fun transferTo(value: String) {
    if (value.isEmpty()) return
    if (LinphoneManager.transferCall(value)) {
      binding.titleText.setText(R.string.call_transferring)
    } else {
      Toast.makeText(this, R.string.call_transfer_failed, Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Cancels pending tasks, dismisses the dialog and passes null views to LinphoneManager, so it is
   * given no views of this destroyed activity.
   */
  override fun onDestroy() {
    handler.removeCallbacks(hideTask)
    handler.removeCallbacks(showTask)
    dialog?.dismiss()
    dialog = null
    LinphoneManager.setVideoViews(null, null)
    super.onDestroy()
  }

  /**
   * The initial is hidden during video, while the keypad is open, or when there is no text.
   */
  fun updateNameLabel() {
    val textEmpty = binding.timerText.text.isNullOrEmpty()
    binding.timerText.visibility =
      if (videoEnabled || binding.footerLayout.visibility == View.VISIBLE || textEmpty) View.GONE else View.VISIBLE
  }

  companion object {
    @JvmField
    var lastCallerName: String? = null
    @JvmField
    var notificationManager: NotificationManager? = null
  }
}
