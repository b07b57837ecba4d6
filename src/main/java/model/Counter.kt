package model

/** A counted value; two counters are equal when their values are. */
data class Counter(@JvmField val value: Int)
