/*
 * A value key made of two data characters and a finder pattern, usable in hash maps and sets, with
 * null-safe equality over all three fields.
 */
package util.key;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Objects;

public final class CompositeKey {

    public final FinderPattern count;
    public final DataCharacter first;
    public final DataCharacter second;

    public CompositeKey(DataCharacter first, DataCharacter second, FinderPattern count) {
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof CompositeKey) {
            CompositeKey other = (CompositeKey)object;
            // Equal only when first, second and count each match by Objects.equals, so order
            // matters: (a, b, p) does not equal (b, a, p).
            return !Objects.equals(this.first, other.first) || !Objects.equals(this.second, other.second) || !Objects.equals(this.count, other.count) ? false : true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The XOR of the three hashes stays consistent with equals, and null fields contribute 0.
        // Swapping first and second gives the same hash, which only causes a collision.
        return Objects.hashCode(this.first) ^ Objects.hashCode(this.second) ^ Objects.hashCode(this.count);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        sb.append(this.first);
        sb.append(" , ");
        sb.append(this.second);
        sb.append(" : ");
        FinderPattern counter = this.count;
        // count is printed by its value, or as "null" when absent, for example "[ a , b : 3 ]".
        sb.append(counter == null ? "null" : counter.getValue());
        sb.append(" ]");
        return sb.toString();
    }
}
