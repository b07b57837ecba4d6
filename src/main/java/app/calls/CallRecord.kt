/*
 * An immutable call-history row, where at is in epoch milliseconds and seconds is the call length.
 */
package app.calls

data class CallRecord(
    val number: String,
    val name: String,
    val outgoing: Boolean,
    val missed: Boolean,
    val at: Long,
    val seconds: Int,
) {
    override fun toString(): String =
        "Item(number=$number, name=$name, outgoing=$outgoing, missed=$missed, at=$at, seconds=$seconds)"
}
