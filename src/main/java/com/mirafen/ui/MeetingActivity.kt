package com.mirafen.ui

import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.account.loadAccount
import app.call.AvatarListAdapter
import app.call.CallActionClickListener
import app.call.DelegatingObserver
import app.call.DialpadKeyListener
import app.call.MeetingCallStateHandler
import app.call.MeetingDataCoroutine
import app.calls.MeetingSettings
import app.calls.Participant
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import onboarding.DialogActionListener
import org.json.JSONObject
import org.linphone.core.Call
import ui.binding.MeetingBinding

/**
 * The in-meeting screen: the room's roster as a grid of seats, the call state, the DTMF keypad,
 * the video tier, and the remote video and local preview when the call has video.
 */
class MeetingActivity : AppCompatActivity() {
    lateinit var binding: MeetingBinding

    /** The room's extension (extra "com.mirafen.MEETING_ROOM"); its roster is polled. */
    @JvmField var roomName = ""

    /** The DTMF digits typed on the keypad, echoed in titleText. */
    val textBuilder = StringBuilder()

    /** True while the call's video or the local preview shows; a tier change then renegotiates. */
    var isVideoPreviewShown = false

    private var callSeen = false
    private lateinit var roster: AvatarListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomName = intent.getStringExtra("com.mirafen.MEETING_ROOM").orEmpty()
        val root = layoutInflater.inflate(R.layout.activity_meeting, null, false) as LinearLayout
        fun <T : View> find(id: Int): T = ViewBindings.findChildViewById(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        binding = MeetingBinding(
            root, find<TextView>(R.id.meetingDtmfText), find<MaterialButton>(R.id.meetingLeaveButton),
            find<LinearLayout>(R.id.meetingKeypad), find<ImageButton>(R.id.meetingKeypadClose),
            find<LinearLayout>(R.id.meetingHeader), find<LinearLayout>(R.id.meetingTierRow),
            find<Button>(R.id.meetingKey1), find<Button>(R.id.meetingKey2), find<Button>(R.id.meetingKey3),
            find<Button>(R.id.meetingKey4), find<Button>(R.id.meetingKey5), find<Button>(R.id.meetingKey6),
            find<Button>(R.id.meetingKey7), find<Button>(R.id.meetingKey8), find<Button>(R.id.meetingKey9),
            find<Button>(R.id.meetingKey10), find<Button>(R.id.meetingKey11), find<Button>(R.id.meetingKey12),
            find<ImageButton>(R.id.meetingKeypadButton), find<MaterialButton>(R.id.meetingCameraButton),
            find<TextureView>(R.id.meetingLocalVideo), find<FrameLayout>(R.id.meetingLocalFrame),
            find<ImageButton>(R.id.meetingPlayButton), find<ImageButton>(R.id.meetingPauseButton),
            find<TextView>(R.id.meetingStateText), find<MaterialButton>(R.id.meetingTierButton),
            find<TextureView>(R.id.meetingRemoteVideo), find<TextView>(R.id.meetingDurationText),
            find<TextView>(R.id.meetingPositionText), find<FrameLayout>(R.id.meetingStage),
            find<TextView>(R.id.meetingRoomText), find<RecyclerView>(R.id.meetingRoster),
            find<ImageButton>(R.id.meetingFullscreenButton), find<TextView>(R.id.meetingVolumeText),
            find<TextView>(R.id.meetingSpeedText), find<TextView>(R.id.meetingQualityText),
            find<LinearLayout>(R.id.meetingControls), find<ImageButton>(R.id.meetingLockButton),
            find<TextView>(R.id.meetingFooterText),
        )
        setContentView(root)
        binding.captionText.text = MeetingSettings.getRooms(this).firstOrNull { it.extension == roomName }?.displayName ?: roomName

        // The keys send their digit as DTMF (DialpadKeyListener's meeting mode).
        val keys = listOf(
            binding.actionButton1 to '1', binding.actionButton2 to '2', binding.actionButton3 to '3',
            binding.actionButton4 to '4', binding.actionButton5 to '5', binding.actionButton6 to '6',
            binding.actionButton7 to '7', binding.actionButton8 to '8', binding.actionButton9 to '9',
            binding.actionButton10 to '*', binding.actionButton11 to '0', binding.actionButton12 to '#',
        )
        for ((button, digit) in keys) button.setOnClickListener(DialpadKeyListener(digit, this, 2))
        binding.menuButton.setOnClickListener { binding.panelLayout.visibility = View.VISIBLE }
        binding.closeButton.setOnClickListener { binding.panelLayout.visibility = View.GONE }
        binding.primaryButton.setOnClickListener(CallActionClickListener(4))
        binding.secondaryButton.setOnClickListener(CallActionClickListener(5))

        binding.rightLayout.visibility = if (MeetingSettings.isVideoEnabled(this)) View.VISIBLE else View.GONE
        binding.seekButton.text = MeetingSettings.getSelectedTier(this).label
        binding.seekButton.setOnClickListener { chooseTier() }

        roster = AvatarListAdapter(MeetingSettings.getMaxParticipants(this))
        roster.selectedId = loadAccount(this)?.username.orEmpty()
        binding.listView.layoutManager = GridLayoutManager(this, 3)
        binding.listView.adapter = roster

        // RoomJoinHandler opens this screen before it places the call, so a null call closes the
        // screen only once a call has been seen.
        val onCall = MeetingCallStateHandler(this, 0)
        LinphoneManager.currentCall.observe(this) { call ->
            if (call != null) callSeen = true
            if (callSeen) onCall.invoke(call)
        }
        LinphoneManager.callState.observe(this, DelegatingObserver(MeetingCallStateHandler(this, 1), 0))

        // The roster is polled every 10 s while the screen is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val reply = withContext(Dispatchers.IO) {
                        MeetingDataCoroutine(this@MeetingActivity, null).invoke(this, null) as JSONObject?
                    }
                    if (reply != null) showRoster(reply)
                    delay(10_000L)
                }
            }
        }
    }

    private fun showRoster(reply: JSONObject) {
        val people = reply.optJSONArray("participants")
        roster.items = (0 until (people?.length() ?: 0)).mapNotNull { i ->
            val o = people?.optJSONObject(i) ?: return@mapNotNull null
            Participant(o.optString("id"), o.optString("name"), o.optBoolean("highlighted"), o.optBoolean("host"))
        }
        roster.notifyDataSetChanged()
    }


    private fun chooseTier() {
        val tiers = MeetingSettings.getTiers(this)
        val selected = tiers.indexOfFirst { it.tier == MeetingSettings.getSelectedTier(this).tier }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.meetings_tier_title)
            .setSingleChoiceItems(tiers.map { it.label }.toTypedArray(), selected, DialogActionListener(tiers, 5, this))
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Follows the meeting call: its state, and the remote video and local preview. */
    fun onCallStateChanged(call: Call, state: Call.State?) {
        binding.timeText.setText(
            when (state) {
                Call.State.Connected, Call.State.StreamsRunning, Call.State.Updating, Call.State.UpdatedByRemote -> R.string.meeting_connected
                Call.State.Paused, Call.State.PausedByRemote -> R.string.meeting_on_hold
                Call.State.End, Call.State.Released, Call.State.Error -> R.string.meeting_ended
                else -> R.string.meeting_connecting
            },
        )
        val video = call.currentParams?.isVideoEnabled == true
        // An outgoing video call shows the local preview until it is answered.
        val ringing = state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress || state == Call.State.OutgoingRinging || state == Call.State.OutgoingEarlyMedia
        val preview = !video && ringing && call.params?.isVideoEnabled == true
        if (video) {
            LinphoneManager.setVideoViews(binding.videoView2, binding.videoView)
        } else if (preview && !isVideoPreviewShown) {
            LinphoneManager.startPreview(binding.videoView)
        }
        isVideoPreviewShown = video || preview
        binding.videoView2.visibility = if (video) View.VISIBLE else View.GONE
        binding.videoContainer.visibility = if (isVideoPreviewShown) View.VISIBLE else View.GONE
        binding.secondaryButton.visibility = if (isVideoPreviewShown) View.VISIBLE else View.GONE
        if (state == Call.State.Released) finish()
    }

    override fun onDestroy() {
        LinphoneManager.setVideoViews(null, null)
        super.onDestroy()
    }
}
