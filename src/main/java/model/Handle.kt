package model

/** A value with its checksum part; equal when both are. */
data class Handle(val value: Int, val checksumPortion: Int) {
    override fun toString(): String = "$value($checksumPortion)"
}
