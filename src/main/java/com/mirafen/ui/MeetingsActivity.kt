package com.mirafen.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.call.CallScreenOpener
import app.call.CallerListAdapter
import app.call.RoomJoinHandler
import app.call.TierToggleListener
import app.call.loadMeetings
import app.calls.MeetingSettings
import com.google.android.material.button.MaterialButton
import com.mirafen.R
import kotlinx.coroutines.launch
import ui.binding.MeetingsBinding

/**
 * The meeting rooms with their live participant counts (MeetingsLoader polls them while the
 * screen is started), a join button per room, and the video tier choice.
 */
class MeetingsActivity : AppCompatActivity() {
    lateinit var binding: MeetingsBinding
    lateinit var adapter: CallerListAdapter

    /** Participant count and full flag per room extension; each polling round replaces it whole. */
    var roomCounts: Map<String, Pair<Int, Boolean>> = emptyMap()

    /** True while the polling loop runs; clearing it ends the loop at its next check. */
    var isPolling = false

    private lateinit var tierListener: TierToggleListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MeetingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        adapter = CallerListAdapter(RoomJoinHandler(this), CallScreenOpener(this, 1))
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        tierListener = TierToggleListener(binding.tierGroup, this)
        binding.tierGroup.addOnButtonCheckedListener(tierListener)
    }

    override fun onStart() {
        super.onStart()
        // The cached rooms show at once; the load then refreshes them and starts the polling.
        refreshRooms()
        lifecycleScope.launch { loadMeetings(this@MeetingsActivity) }
    }

    override fun onStop() {
        isPolling = false
        super.onStop()
    }

    /** Shows the cached meetings config: the rooms, and the tier buttons when video is on. */
    fun refreshRooms() {
        val rooms = MeetingSettings.getRooms(this)
        adapter.items = rooms
        adapter.videoEnabled = MeetingSettings.isVideoEnabled(this)
        adapter.maxCount = MeetingSettings.getMaxParticipants(this)
        adapter.notifyDataSetChanged()
        binding.statusText.text = if (rooms.isEmpty()) getString(R.string.meetings_empty) else ""
        binding.tierSection.visibility = if (adapter.videoEnabled) View.VISIBLE else View.GONE
        // Rebuilding the buttons is no choice of the user's: the listener is off meanwhile.
        binding.tierGroup.removeOnButtonCheckedListener(tierListener)
        binding.tierGroup.removeAllViews()
        for (tier in MeetingSettings.getTiers(this)) {
            val button = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            button.id = View.generateViewId()
            button.tag = tier.tier
            button.text = tier.label
            binding.tierGroup.addView(button)
        }
        binding.tierGroup.addOnButtonCheckedListener(tierListener)
        applyTier()
    }

    /** Shows the selected tier (stored choice, else the config's default): its button and detail. */
    fun applyTier() {
        val tier = MeetingSettings.getSelectedTier(this)
        binding.tierDetail.text = tier.detail
        val button = binding.tierGroup.findViewWithTag<MaterialButton>(tier.tier) ?: return
        if (button.isChecked) return
        // Showing the current tier stores nothing, so the listener is off while it is checked.
        binding.tierGroup.removeOnButtonCheckedListener(tierListener)
        binding.tierGroup.check(button.id)
        binding.tierGroup.addOnButtonCheckedListener(tierListener)
    }
}
