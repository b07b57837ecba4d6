package cache

import constraint.solver.SolverVariable

/** The solver's variables, indexed by id (slot 0 stays empty: ids start at 1). */
class VariableCache {
    @JvmField var solverVariables: Array<SolverVariable?> = arrayOfNulls(32)
    private var count = 0

    fun newVariable(type: Int): SolverVariable {
        val variable = SolverVariable(++count, type)
        if (count >= solverVariables.size) solverVariables = solverVariables.copyOf(solverVariables.size * 2)
        solverVariables[count] = variable
        return variable
    }
}
