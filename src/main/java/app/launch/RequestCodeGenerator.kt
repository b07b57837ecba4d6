/*
 * Returns a random code from 65536 up to Int.MAX_VALUE: nextInt(2147418112) yields 0..2147418111,
 * and adding 65536 gives at most 2147483647.
 */
package app.launch

import kotlin.random.Random

/**
 * Produces request codes.
 */
public object RequestCodeGenerator : () -> Int {
    /**
     * Generates a random [Int] request code of at least 65536.
     *
     * @return A random [Int] request code.
     */
    override fun invoke(): Int {
        val randomGenerator = Random
        return randomGenerator.nextInt(2147418112) + 65536
    }
}
