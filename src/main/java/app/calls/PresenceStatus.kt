/*
 * Defines the presence colours and the selectable states. It also stores the user's chosen state
 * and message in private shared preferences. saveStatus writes both values in one edit, and the
 * load functions read them back with available and an empty message as defaults.
 */
package app.calls

import android.content.Context
import android.graphics.Color

object PresenceStatus {
    // Presence colours: available green, away amber, busy/DND red.
    val colorAvailable: Int = Color.parseColor("#28a745")
    val colorAway: Int = Color.parseColor("#ffc107")
    val colorBusy: Int = Color.parseColor("#dc3545")
    val colorInfo: Int = Color.parseColor("#0d6efd")
    val colorGrey: Int = Color.parseColor("#757575")

    val presenceChoices = listOf(
        PresenceChoice("available", "Available", colorAvailable),
        PresenceChoice("away",      "Away",      colorAway),
        PresenceChoice("busy",      "Busy",      colorBusy),
        PresenceChoice("dnd",       "Do not disturb", colorBusy),
    )

    /**
     * Unknown states are shown with their first letter upper-cased, so offline becomes Offline.
     */
    fun toLabel(state: String): String =
        presenceChoices.firstOrNull { it.state == state }?.label
            ?: state.replaceFirstChar { it.uppercase() }

    fun loadStatusState(context: Context): String =
        context.getSharedPreferences("mirafen.status", Context.MODE_PRIVATE)
            .getString("state", "available") ?: "available"

    fun loadStatusMessage(context: Context): String =
        context.getSharedPreferences("mirafen.status", Context.MODE_PRIVATE)
            .getString("message", "") ?: ""

    fun saveStatus(context: Context, state: String, message: String) {
        context.getSharedPreferences("mirafen.status", Context.MODE_PRIVATE).edit()
            .putString("state", state)
            .putString("message", message)
            .apply()
    }
}
