/*
 * Applies one change to a voicemail in the activity's list, with the integer given at construction
 * choosing the change. Action 0 sets isNew to true, action 1 sets it to false, and any other value
 * deletes the cached audio file and removes the entry. Each branch builds a new list, stores it in
 * both the activity and the adapter, and then redraws everything, so both always hold the same
 * list.
 */
package app.call

import app.calls.VoiceMessage
import com.mirafen.R
import com.mirafen.ui.VoicemailActivity
import java.io.File

class VoicemailListUpdate(
    val action: Int,
    val voicemail: VoiceMessage,
    val activity: VoicemailActivity
) : () -> Unit {

    override fun invoke() {
        when (this.action) {

            0 -> {
                val currentList = this.activity.messages
                val updated = ArrayList<VoiceMessage>()
                for (vm in currentList) {
                    // Only entries with a matching id are copied with the new flag, and all others
                    // are kept as they are. If no id matches, the new list has the same contents
                    // as the old one.
                    updated.add(if (vm.id == this.voicemail.id) vm.copy(isNew = true) else vm)
                }
                this.activity.messages = updated
                val adapter = this.activity.adapter
                adapter.items = updated
                adapter.notifyDataSetChanged()
            }

            1 -> {
                val currentList = this.activity.messages
                val updated = ArrayList<VoiceMessage>()
                for (vm in currentList) {
                    updated.add(if (vm.id == this.voicemail.id) vm.copy(isNew = false) else vm)
                }
                this.activity.messages = updated
                val adapter = this.activity.adapter
                adapter.items = updated
                adapter.notifyDataSetChanged()
            }

            else -> {
                // The cached audio is named "vm-<id>.wav". The result of delete() is ignored, so a
                // file that is already gone is not an error.
                val cacheFile = File(this.activity.getCacheDir(), "vm-" + voicemail.id + ".wav")
                cacheFile.delete()

                val currentList = this.activity.messages
                val filtered = ArrayList<VoiceMessage>()
                for (vm in currentList) {
                    if (vm.id != this.voicemail.id) {
                        filtered.add(vm)
                    }
                }
                this.activity.messages = filtered
                val adapter = this.activity.adapter
                adapter.items = filtered
                adapter.notifyDataSetChanged()

                // When removing the entry empties the list, an error message is shown instead of
                // an empty view.
                if (this.activity.messages.isEmpty()) {
                    val noMsgError = this.activity.getString(R.string.amori_aylakpui_glosementeria_amori_eotopomali_xa)
                    this.activity.showError(noMsgError)
                }
            }
        }
    }
}
