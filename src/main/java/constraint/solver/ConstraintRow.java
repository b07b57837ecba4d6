/*
 * Represents one linear equation, read as constantVariable = constant + the sum of coefficient
 * times variable over the terms in rowVariables. Bound and error builders fill a fresh row, addRow
 * substitutes another row's definition into this one, pivot solves the equation for a chosen
 * variable, and pickPivotCandidate chooses the entering slack or error term. When substitution
 * leaves no terms, the row is marked simple and the LinearSystem is flagged as changed.
 */
package constraint.solver;

import cache.VariableCache;

import java.util.ArrayList;

public class ConstraintRow {

    /**
     * The constant part of the equation; the bound builders set it to the absolute value of the
     * margin.
     */
    public float constant;
    /**
     * The variable this row defines, or null while the row reads as an equation equal to zero;
     * pivot replaces it.
     */
    public SolverVariable constantVariable;
    public final ArrayList variables;
    /**
     * Set when substitution or removal leaves no terms, so the row reduces to constantVariable =
     * constant.
     */
    public boolean isSimple;
    /**
     * Sparse term storage, built with this row as its owner so that each added variable records
     * membership in this row.
     */
    public final RowVariables rowVariables;

    public ConstraintRow(VariableCache cache) {
        constantVariable = null;
        constant = 0.0f;
        variables = new ArrayList();
        isSimple = false;
        rowVariables = new RowVariables(this, cache);
    }

    /**
     * Adds two error variables of the given strength with coefficients +1 and -1, which lets the
     * equation absorb a deviation in either direction.
     */
    public final void addError(LinearSystem linearSystem, int strength) {
        SolverVariable errorVariable = linearSystem.createErrorVariable(strength);
        rowVariables.setVariable(errorVariable, 1.0f);
        SolverVariable errorVariable2 = linearSystem.createErrorVariable(strength);
        rowVariables.setVariable(errorVariable2, -1.0f);
    }

    /**
     * Builds 0 = margin - first + second + slack for a margin of zero or more. A negative margin
     * negates the whole equation so the constant stays positive: margin -5 gives constant 5 with
     * first +1, second -1 and slack -1. A zero margin leaves the constant untouched.
     */
    public final void addLowerBound(SolverVariable first, SolverVariable second, SolverVariable slack, int margin) {
        boolean inverted = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                inverted = true;
            }
            this.constant = margin;
        }
        if (!inverted) {
            this.rowVariables.setVariable(first, -1.0f);
            this.rowVariables.setVariable(second, 1.0f);
            this.rowVariables.setVariable(slack, 1.0f);
        } else {
            this.rowVariables.setVariable(first, 1.0f);
            this.rowVariables.setVariable(second, -1.0f);
            this.rowVariables.setVariable(slack, -1.0f);
        }
    }

    /**
     * Substitutes constraintRow, which defines its own constantVariable, into this row. That
     * variable's coefficient here becomes the factor, the variable is removed, and the other row's
     * terms and constant are added times the factor. Example: this row a = 1 + 3b and the other
     * row b = 2 + c give factor 3 and a = 7 + 3c.
     */
    public void addRow(LinearSystem linearSystem, ConstraintRow constraintRow, boolean removeFromRow) {
        SolverVariable rowVariable = constraintRow.constantVariable;
        RowVariables rowVariables = this.rowVariables;
        float factor = rowVariables.getCoefficient(rowVariable);
        rowVariables.removeVariable(rowVariable, removeFromRow);
        RowVariables otherVariables = constraintRow.rowVariables;
        int size = otherVariables.getSize();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = otherVariables.getVariableAt(i);
            rowVariables.putVariable(variable, otherVariables.getCoefficient(variable) * factor, removeFromRow);
        }
        this.constant = constraintRow.constant * factor + this.constant;
        if (removeFromRow) {
            constraintRow.constantVariable.removeFromRow(this);
        }
        if (this.constantVariable != null && this.rowVariables.getSize() == 0) {
            this.isSimple = true;
            linearSystem.changed = true;
        }
    }

    /**
     * Same shape as addLowerBound but with the slack sign reversed. Margin 5 gives 0 = 5 - first +
     * second - slack, and margin -5 gives constant 5 with first +1, second -1 and slack +1.
     */
    public final void addUpperBound(SolverVariable first, SolverVariable second, SolverVariable slack, int margin) {
        boolean inverted = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                inverted = true;
            }
            this.constant = margin;
        }
        if (!inverted) {
            this.rowVariables.setVariable(first, -1.0f);
            this.rowVariables.setVariable(second, 1.0f);
            this.rowVariables.setVariable(slack, -1.0f);
        } else {
            this.rowVariables.setVariable(first, 1.0f);
            this.rowVariables.setVariable(second, -1.0f);
            this.rowVariables.setVariable(slack, 1.0f);
        }
    }

    public boolean isEmpty() {
        return this.constantVariable == null && this.constant == 0.0f && this.rowVariables.getSize() == 0;
    }

    public SolverVariable pickPivot(boolean[] excluded) {
        return pickPivotCandidate(excluded, null);
    }

    /**
     * Rewrites the row solved for variable. Any previously defined variable moves into the terms
     * with coefficient -1 and gets index -1. The variable is then removed, and the constant and
     * the remaining coefficients are divided by minus its coefficient. Example: x = 4 + 2y pivoted
     * on y becomes 0 = 4 + 2y - x, the divisor is -2, and the result is y = -2 + 0.5x.
     */
    public final void pivot(SolverVariable variable) {
        SolverVariable previousVariable = constantVariable;
        if (previousVariable != null) {
            this.rowVariables.setVariable(previousVariable, -1.0f);
            this.constantVariable.index = -1;
            this.constantVariable = null;
        }
        RowVariables rowVariables = this.rowVariables;
        float divisor = rowVariables.removeVariable(variable, true) * -1.0f;
        this.constantVariable = variable;
        if (divisor != 1.0f) {
            this.constant /= divisor;
            int current = rowVariables.head;
            for (int i = 0; current != -1 && i < rowVariables.size; i++) {
                float[] coefficients = rowVariables.coefficients;
                coefficients[current] = coefficients[current] / divisor;
                current = rowVariables.nextLinks[current];
            }
        }
    }

    /**
     * Only a restricted variable is removed. Its coefficient times its scale is folded into the
     * constant, so scale acts as its fixed value: coefficient 2, scale 3 and constant 1 give
     * constant 7. A null or unrestricted variable leaves the row unchanged.
     */
    public final void removeVariable(LinearSystem linearSystem, SolverVariable variable, boolean removeFromRow) {
        if (variable != null && variable.restricted) {
            float coefficient = this.rowVariables.getCoefficient(variable);
            this.constant = (variable.scale * coefficient) + this.constant;
            this.rowVariables.removeVariable(variable, removeFromRow);
            if (removeFromRow) {
                variable.removeFromRow(this);
            }
            if (rowVariables.getSize() == 0) {
                this.isSimple = true;
                linearSystem.changed = true;
            }
        }
    }

    /**
     * Picks the term with the most negative coefficient among slack or error variables that are
     * neither excluded by id nor skipped; returns null if there is none. On ties the first in list
     * order wins. excluded must cover every candidate's id.
     */
    public final SolverVariable pickPivotCandidate(boolean[] excluded, SolverVariable skipped) {
        SolverVariable best = null;
        int size = rowVariables.getSize();
        float minimum = 0.0f;
        // Each indexed getCoefficientAt and getVariableAt call walks the list from head, so this
        // scan takes time quadratic in the term count.
        for (int i = 0; i < size; i++) {
            float coefficientAt = rowVariables.getCoefficientAt(i);
            if (coefficientAt < 0.0f) {
                SolverVariable candidate = rowVariables.getVariableAt(i);
                if ((excluded == null || !excluded[candidate.id]) && candidate != skipped) {
                    int type = candidate.type;
                    if ((type == SolverVariable.SLACK || type == SolverVariable.ERROR) && coefficientAt < minimum) {
                        best = candidate;
                        minimum = coefficientAt;
                    }
                }
            }
        }
        return best;
    }

    @Override
    public String toString() {
        // Writes 0 for a row that defines no variable. The first term after a zero constant gets a
        // bare "- " prefix, unit coefficients are omitted, and an empty right side prints 0.0.
        // Example: a with zero constant and terms -1 x and 2 y gives "a = - x + 2.0 y".
        String text = (constantVariable == null ? "0" : "" + constantVariable) + " = ";
        boolean hasTerms;
        if (constant != 0.0f) {
            text = text + constant;
            hasTerms = true;
        } else {
            hasTerms = false;
        }
        int size = rowVariables.getSize();
        for (int i = 0; i < size; i++) {
            SolverVariable variableAt = rowVariables.getVariableAt(i);
            if (variableAt != null) {
                float coefficientAt = rowVariables.getCoefficientAt(i);
                if (coefficientAt != 0.0f) {
                    String name = variableAt.toString();
                    if (!hasTerms) {
                        if (coefficientAt < 0.0f) {
                            text = text + "- ";
                            coefficientAt *= -1.0f;
                        }
                    } else if (coefficientAt > 0.0f) {
                        text = text + " + ";
                    } else {
                        text = text + " - ";
                        coefficientAt *= -1.0f;
                    }
                    if (coefficientAt == 1.0f) {
                        text = text + name;
                    } else {
                        text = text + coefficientAt + " " + name;
                    }
                    hasTerms = true;
                }
            }
        }
        return !hasTerms ? text + "0.0" : text;
    }
}
