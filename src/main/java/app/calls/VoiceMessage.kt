/*
 * One voicemail entry holding an id, new and urgent flags, sender number and name, receive time
 * and duration.
 */
package app.calls

data class VoiceMessage(
    val id: Long,
    val isNew: Boolean,
    val urgent: Boolean,
    val from: String,
    val fromName: String,
    val receivedAt: Long,
    val duration: Int,
) {
    override fun toString(): String =
        "Message(id=$id, isNew=$isNew, urgent=$urgent, from=$from, fromName=$fromName, " +
            "receivedAt=$receivedAt, duration=$duration)"
}
