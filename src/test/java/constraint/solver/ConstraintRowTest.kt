/*
 * Unit tests for the solver's ConstraintRow and for SimplePool, each built on one VariableCache
 * and LinearSystem. Variables are created in a fixed order, so their printed names stay stable:
 * x1, x2 and x3 are unrestricted and s4 is a slack, while error variables added later take e5 and
 * e6. Rows are compared through toString, which prints the constant first and then each term with
 * its coefficient.
 */
package constraint.solver

import cache.VariableCache
import constraint.solver.SolverVariable.Companion.SLACK
import constraint.solver.SolverVariable.Companion.UNRESTRICTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConstraintRowTest {
    private val cache = VariableCache()
    private val system = LinearSystem(cache)
    /**
     * The creation order fixes ids 1 to 4.
     */
    private val x = cache.newVariable(UNRESTRICTED)
    private val y = cache.newVariable(UNRESTRICTED)
    private val z = cache.newVariable(UNRESTRICTED)
    private val s = cache.newVariable(SLACK)

    /** x = -5 + y + s, from the lower bound with margin -5. */
    private fun definitionOfX() = ConstraintRow(cache).apply {
        // Prints as 0 = 5 + x - y - s; pivoting on x gives x = -5 + y + s.
        addLowerBound(x, y, s, -5)
        assertEquals("0 = 5.0 + x1 - x2 - s4", toString())
        pivot(x)
    }

    @Test
    fun boundsAndErrorsSubstituteAndPivot() {
        val definition = definitionOfX()
        assertEquals("x1 = -5.0 + x2 + s4", "$definition")

        val row = ConstraintRow(cache).apply { addUpperBound(x, z, s, 0); addError(system, 1) }
        assertEquals("0 = - x1 + x3 - s4 + e5 - e6", "$row")
        // Substituting x: -x becomes 5 - y - s, so x leaves the row, s ends at -2, and x is used
        // nowhere.
        row.addRow(system, definition, true)
        assertEquals("0 = 5.0 - x2 + x3 - 2.0 s4 + e5 - e6", "$row")
        assertEquals(0, x.usageCount)
        assertTrue(x.rows.isEmpty())

        // The most negative slack or error term; the unrestricted x2 at -1 never counts.
        assertSame(s, row.pickPivot(null))
        // With s excluded by its id, e6 is left as the only negative restricted term.
        val excluded = BooleanArray(7).also { it[s.id] = true }
        assertSame(cache.solverVariables[6], row.pickPivot(excluded))

        // Solving 0 = 5 - x2 + x3 - 2 s4 + e5 - e6 for s4 divides by 2, giving 2.5 and halves.
        row.pivot(s)
        assertEquals("s4 = 2.5 - 0.5 x2 + 0.5 x3 + 0.5 e5 - 0.5 e6", "$row")
    }

    @Test
    fun fixedVariablesFoldIntoTheConstantUntilTheRowIsSimple() {
        val definition = definitionOfX()
        // y becomes restricted with scale 2, so removing it folds -5 + 2 = -3 into the constant; s
        // at 1 then gives -2 and no terms remain.
        y.restricted = true
        y.scale = 2f
        definition.removeVariable(system, y, true)
        assertEquals("x1 = -3.0 + s4", "$definition")
        assertFalse(definition.isSimple)
        s.restricted = true
        s.scale = 1f
        definition.removeVariable(system, s, true)
        assertEquals("x1 = -2.0", "$definition")
        assertTrue(definition.isSimple && system.changed)
    }

    @Test
    fun poolHandsBackTheLastReleasedAndRefusesDuplicates() {
        // Both slots get filled; a new object is then refused with false, a repeat release throws,
        // and acquire hands objects back last in, first out.
        val pool = SimplePool(2)
        val first = Any()
        val second = Any()
        pool.release(first)
        assertTrue(pool.releaseUnique(second))
        assertThrows(IllegalStateException::class.java) { pool.releaseUnique(second) }
        assertFalse(pool.releaseUnique(Any()))
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }
}
