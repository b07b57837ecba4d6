/*
 * Keeps up to a fixed number of reusable objects as a stack: release pushes onto the end of items,
 * acquire pops the last one, and count marks how many leading slots are filled.
 */
package constraint.solver

class SimplePool {
    val items: Array<Any?>
    var count = 0

    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        items = arrayOfNulls(MAX_POOL_SIZE)
    }

    /**
     * Returns null when empty, and nulls the vacated slot so the pool keeps no reference to the
     * handed-out item.
     */
    fun acquire(): Any? {
        if (count > 0) {
            val lastIndex = count - 1
            val item = items[lastIndex]
            items[lastIndex] = null
            count--
            return item
        }
        return null
    }

    fun release(instance: Any) {
        if (count < items.size) {
            items[count] = instance
            count++
        }
    }

    /**
     * Throws if this exact instance is already pooled; when full it returns false, where release
     * drops the item silently.
     */
    fun releaseUnique(instance: Any): Boolean {
        for (i in 0 until count) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (count < items.size) {
            items[count] = instance
            count++
            return true
        }
        return false
    }

    companion object {
        private const val MAX_POOL_SIZE = 256
    }
}
