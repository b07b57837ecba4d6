/*
 * Wraps a copied list together with an int y. Equality and hash depend only on the list contents,
 * so two instances with different y are equal.
 */
package util.key;

import java.util.ArrayList;

public final class ItemList {

    public final ArrayList list;
    public final int y;

    public ItemList(ArrayList list, int index) {
        // Copies the caller's list so later changes to it do not affect this key; the elements
        // themselves are shared.
        this.list = new ArrayList(list);
        y = index;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof ItemList)) {
            return false;
        } else {
            ItemList other = (ItemList)object;
            return this.list.equals(other.list);
        }
    }

    @Override
    public final int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        sb.append(this.list);
        sb.append(" }");
        return sb.toString();
    }
}
