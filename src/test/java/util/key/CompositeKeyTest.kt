/*
 * Checks that CompositeKey and ItemList work as hash map keys. Equal parts find the same entry,
 * but swapped parts do not. A CompositeKey prints in the asserted form. An ItemList keeps its own
 * copy of the list, so later changes to that list do not affect it, and its second argument plays
 * no part in equality.
 */
package util.key

import com.google.zxing.oned.rss.DataCharacter
import com.google.zxing.oned.rss.FinderPattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompositeKeyTest {
    @Test
    fun compositeKeysAndItemListsWorkAsMapKeys() {
        val key = CompositeKey(DataCharacter(17, 3), null, FinderPattern(4, intArrayOf(0, 0), 0, 0, 0))
        val pairs = hashMapOf(key to "found")
        assertEquals("found", pairs[CompositeKey(DataCharacter(17, 3), null, FinderPattern(4, intArrayOf(0, 0), 0, 0, 0))])
        // Swapped halves hash alike but are another key.
        assertNull(pairs[CompositeKey(null, DataCharacter(17, 3), FinderPattern(4, intArrayOf(0, 0), 0, 0, 0))])
        assertEquals("[ 17(3) , null : 4 ]", "$key")

        val list = arrayListOf<Any>(key)
        val rows = hashMapOf(ItemList(list, 0) to 1)
        list.add(key)
        // The key kept its own copy; the row number is not part of it.
        assertEquals(1, rows[ItemList(arrayListOf<Any>(key), 5)])
        assertNull(rows[ItemList(list, 0)])
    }
}
