package app.calls

/** One person in a meeting room's roster (`participants[]` of GET meetings/roster/<extension>). */
data class Participant(
    val id: String,
    val name: String,
    val isHighlighted: Boolean,
    val isHost: Boolean,
)
