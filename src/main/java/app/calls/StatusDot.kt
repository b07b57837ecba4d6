/*
 * Describes a status indicator: its colour int, its label, and whether it flashes.
 */
package app.calls

data class StatusDot(val colour: Int, val label: String, val flashing: Boolean) {
    override fun toString(): String = "Dot(colour=$colour, label=$label, flashing=$flashing)"
}
