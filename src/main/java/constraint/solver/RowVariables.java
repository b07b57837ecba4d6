/*
 * Stores the terms of one ConstraintRow as a sparse map from variable id to coefficient. Parallel
 * arrays hold the ids, coefficients and next links, and a singly linked list threaded through
 * nextLinks from head keeps the live terms in ascending id order. Inserts reuse freed slots or
 * double the arrays, while removals unlink the node and mark its slot free. Inserts always add the
 * variable to the owner row and adjust usageCount. Positional lookups walk the list, so index i
 * means the i-th term by id, not slot i.
 */
package constraint.solver;

import cache.VariableCache;

import java.util.Arrays;

public final class RowVariables {

    /**
     * The number of live terms; every list walk also stops after this many nodes.
     */
    public int size = 0;
    /**
     * The current array capacity, doubled each time the arrays grow.
     */
    public int maxSize = 8;
    public int[] variableIds = new int[8];
    public int[] nextLinks = new int[8];
    public float[] coefficients = new float[8];
    /**
     * The slot of the lowest-id term, or -1 when the row has no terms.
     */
    public int head = -1;
    /**
     * While not full, this is the highest slot handed out so far; once full, it is a slot that may
     * have been freed and is tried first.
     */
    public int tail = -1;
    /**
     * Set once tail reaches the array end; from then on freed slots are used before the arrays
     * grow.
     */
    public boolean full = false;
    /**
     * Maps stored ids back to SolverVariable objects for getVariableAt, clear and toString.
     */
    public final VariableCache cache;
    public final ConstraintRow owner;

    public RowVariables(ConstraintRow owner, VariableCache cache) {
        this.owner = owner;
        this.cache = cache;
    }

    /**
     * Adds value to the variable's coefficient, or inserts a new term. A value with magnitude
     * under 0.001 is ignored outright. For an existing term, a sum in that band removes it: 0.5
     * plus -0.4995 gives 0.0005, so the term is unlinked and usageCount drops.
     */
    public final void putVariable(SolverVariable variable, float value, boolean removeFromRow) {
        if (value > -0.001f && value < 0.001f) {
            return;
        }
        int current = head;
        ConstraintRow owner2 = this.owner;
        // An empty list always restarts at slot 0.
        if (current == -1) {
            head = 0;
            coefficients[0] = value;
            variableIds[0] = variable.id;
            nextLinks[0] = -1;
            variable.usageCount++;
            variable.addToRow(owner2);
            size++;
            if (!full) {
                int newTail = tail + 1;
                tail = newTail;
                if (newTail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int previous = -1;
        for (int counter = 0; current != -1 && counter < size; counter++) {
            if (variableIds[current] == variable.id) {
                float sum = coefficients[current] + value;
                // Values close to zero are treated as zero and drop the variable
                if (sum > -0.001f && sum < 0.001f) {
                    sum = 0.0f;
                }
                coefficients[current] = sum;
                if (sum == 0.0f) {
                    if (current == head) {
                        head = nextLinks[current];
                    } else {
                        nextLinks[previous] = nextLinks[current];
                    }
                    if (removeFromRow) {
                        variable.removeFromRow(owner2);
                    }
                    if (full) {
                        tail = current;
                    }
                    variable.usageCount--;
                    size--;
                }
                return;
            }
            // Remembers the last node with a smaller id, so the new term is linked right after it
            // and the order stays sorted; if there is none, the new term becomes head.
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextLinks[current];
        }
        // Find a free slot, growing the arrays when none is left
        int slot = tail;
        // When full, the tail slot is reused only if removeVariable marked it free with id -1;
        // when not full, the slot after tail is next.
        if (full) {
            if (variableIds[slot] != -1) {
                slot = variableIds.length;
            }
        } else {
            slot++;
        }
        // If that slot is past the end but live terms are fewer than the capacity, a linear scan
        // looks for any freed slot.
        if (slot >= variableIds.length && size < variableIds.length) {
            for (int index = 0; index < variableIds.length; index++) {
                if (variableIds[index] == -1) {
                    slot = index;
                    break;
                }
            }
        }
        // The capacity doubles and the new term takes the first new slot. Tail moves to just
        // before that slot, so the tail++ below lands on it.
        if (slot >= variableIds.length) {
            int length = variableIds.length;
            slot = variableIds.length;
            maxSize *= 2;
            full = false;
            tail = length - 1;
            coefficients = Arrays.copyOf(coefficients, maxSize);
            variableIds = Arrays.copyOf(variableIds, maxSize);
            nextLinks = Arrays.copyOf(nextLinks, maxSize);
        }
        variableIds[slot] = variable.id;
        coefficients[slot] = value;
        if (previous != -1) {
            nextLinks[slot] = nextLinks[previous];
            nextLinks[previous] = slot;
        } else {
            nextLinks[slot] = head;
            head = slot;
        }
        variable.usageCount++;
        variable.addToRow(owner2);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }
    /**
     * Unlinks the term and returns its coefficient, or returns 0 when the row is empty or lacks
     * the variable, so callers can read an absent term as 0. The freed slot gets id -1 for reuse.
     * usageCount always drops, and row membership is dropped only when removeFromRow is set.
     */
    public final float removeVariable(SolverVariable variable, boolean removeFromRow) {
        int current = head;
        if (current == -1) {
            return 0.0f;
        }
        int previous = -1;
        for (int counter = 0; current != -1 && counter < size; counter++) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextLinks[current];
                } else {
                    nextLinks[previous] = nextLinks[current];
                }
                if (removeFromRow) {
                    variable.removeFromRow(owner);
                }
                variable.usageCount--;
                size--;
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return coefficients[current];
            }
            previous = current;
            current = nextLinks[current];
        }
        return 0.0f;
    }
    /**
     * Overwrites the coefficient instead of adding to it, and an exact 0 removes the term with
     * removeFromRow set. Unlike putVariable, small nonzero values are stored as given; insertion
     * follows the same sorted-link and slot rules.
     */
    public final void setVariable(SolverVariable variable, float value) {
        if (value == 0.0f) {
            removeVariable(variable, true);
            return;
        }
        int current = head;
        ConstraintRow owner2 = owner;
        if (current == -1) {
            head = 0;
            coefficients[0] = value;
            variableIds[0] = variable.id;
            nextLinks[0] = -1;
            variable.usageCount++;
            variable.addToRow(owner2);
            size++;
            if (!full) {
                int newTail = tail + 1;
                tail = newTail;
                if (newTail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int previous = -1;
        for (int counter = 0; current != -1 && counter < size; counter++) {
            if (variableIds[current] == variable.id) {
                coefficients[current] = value;
                return;
            }
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextLinks[current];
        }
        // Find a free slot, growing the arrays when none is left
        int slot = tail;
        if (full) {
            if (variableIds[slot] != -1) {
                slot = variableIds.length;
            }
        } else {
            slot++;
        }
        if (slot >= variableIds.length && size < variableIds.length) {
            for (int index = 0; index < variableIds.length; index++) {
                if (variableIds[index] == -1) {
                    slot = index;
                    break;
                }
            }
        }
        if (slot >= variableIds.length) {
            int length = variableIds.length;
            slot = variableIds.length;
            maxSize *= 2;
            full = false;
            tail = length - 1;
            coefficients = Arrays.copyOf(coefficients, maxSize);
            variableIds = Arrays.copyOf(variableIds, maxSize);
            nextLinks = Arrays.copyOf(nextLinks, maxSize);
        }
        variableIds[slot] = variable.id;
        coefficients[slot] = value;
        if (previous != -1) {
            nextLinks[slot] = nextLinks[previous];
            nextLinks[previous] = slot;
        } else {
            nextLinks[slot] = head;
            head = slot;
        }
        variable.usageCount++;
        variable.addToRow(owner2);
        int newSize = size + 1;
        size = newSize;
        if (!full) {
            tail++;
        }
        // Here full is also set once the live count reaches capacity.
        if (newSize >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }
    /**
     * A linear walk from head; an absent variable reads as 0.
     */
    public final float getCoefficient(SolverVariable variable) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return coefficients[current];
            }
            current = nextLinks[current];
        }
        return 0.0f;
    }
    /**
     * Detaches every listed variable from the owner row and resets the list to empty. The arrays
     * keep their old contents, and the next insert restarts at slot 0 because head is -1.
     */
    public final void clear() {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            SolverVariable variable = cache.solverVariables[variableIds[current]];
            if (variable != null) {
                variable.removeFromRow(owner);
            }
            current = nextLinks[current];
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    public final int getSize() {
        return size;
    }
    /**
     * index counts positions in id order from head; an index at or past size yields null, and
     * getCoefficientAt yields 0 in the same case.
     */
    public final SolverVariable getVariableAt(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return cache.solverVariables[variableIds[current]];
            }
            current = nextLinks[current];
        }
        return null;
    }
    public final float getCoefficientAt(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return coefficients[current];
            }
            current = nextLinks[current];
        }
        return 0.0f;
    }
    @Override
    public final String toString() {
        int current = head;
        String str = "";
        for (int i = 0; current != -1 && i < size; i++) {
            str = str + " -> " + coefficients[current] + " : " + cache.solverVariables[variableIds[current]];
            current = nextLinks[current];
        }
        return str;
    }
}
