package app.calls

/** A meeting room of the meetings config (`rooms[]`: extension, name, video, recording, pin). */
data class MeetingRoom(
    val extension: String,
    val displayName: String,
    val video: Boolean,
    val recording: Boolean,
    val pin: Boolean,
)
