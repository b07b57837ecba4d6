/*
 * Pairs a presence state key with its display label and colour int.
 */
package app.calls

data class PresenceChoice(val state: String, val label: String, val colour: Int) {
    override fun toString(): String = "Choice(state=$state, label=$label, colour=$colour)"
}
