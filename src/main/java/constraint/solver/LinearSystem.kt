package constraint.solver

import cache.VariableCache

/** Hands out the system's error variables; changed is set once a row reduces to a simple definition. */
class LinearSystem(val cache: VariableCache) {
    @JvmField var changed = false

    fun createErrorVariable(strength: Int): SolverVariable =
        cache.newVariable(SolverVariable.ERROR).also { it.strength = strength }
}
