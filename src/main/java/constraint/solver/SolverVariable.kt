package constraint.solver

/**
 * A solver variable. Rows refer to it by id; index is the row that defines it (-1 when none),
 * usageCount counts the rows holding it as a term, and a restricted variable has the fixed value
 * scale. type is one of the constants below.
 */
class SolverVariable(@JvmField val id: Int, @JvmField val type: Int) {
    @JvmField var index = -1
    @JvmField var usageCount = 0
    @JvmField var restricted = false
    @JvmField var scale = 0f
    @JvmField var strength = 0

    /** The rows this variable is a term of. */
    val rows = ArrayList<ConstraintRow>()

    fun addToRow(row: ConstraintRow) {
        if (rows.none { it === row }) rows.add(row)
    }

    fun removeFromRow(row: ConstraintRow) {
        rows.removeAll { it === row }
    }

    override fun toString(): String = "xcseu"[type - 1] + id.toString()

    companion object {
        const val UNRESTRICTED = 1
        const val CONSTANT = 2
        const val SLACK = 3
        const val ERROR = 4
        const val UNKNOWN = 5
    }
}
