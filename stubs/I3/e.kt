/* Stand-in for a renamed piece of the Kotlin standard library: a random source, handing on to kotlin.random. */
package I3

import kotlin.random.Random

class e(private val random: Random) {
    /** One random byte. */
    fun b(): ByteArray = random.nextBytes(1)

    companion object {
        @JvmField val a = e(Random.Default)
    }
}
