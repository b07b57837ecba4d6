package app.calls

/**
 * One row of the home list: a directory colleague, a phone-book contact or a call-history line.
 * The second line shows [label], or [detail] when the label is empty; [present] and [state]
 * drive the presence dot.
 */
data class CallEntry(
    val name: String,
    val number: String,
    val detail: String,
    val present: Boolean,
    val label: String,
    val state: String,
    val presence: String,
)
