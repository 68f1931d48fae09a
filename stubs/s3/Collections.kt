/* Stand-ins for renamed pieces of the Kotlin standard library, handing on to kotlin.collections. */
package s3

object i_2 {
    /** The first byte. */
    @JvmStatic fun e0(bytes: ByteArray): Byte = bytes.first()
}

object k_2 {
    /** All but the last. */
    @JvmStatic fun <T> b0(list: List<T>): List<T> = list.dropLast(1)

    @JvmStatic fun n0(bytes: Collection<Byte>): ByteArray = bytes.toByteArray()

    /** The last. */
    @JvmStatic fun <T> i0(list: List<T>): T = list.last()
}
