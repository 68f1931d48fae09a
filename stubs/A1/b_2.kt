/* Stand-in for the event transport runtime's critical section (renamed): work run under the store's guard. */
package A1

fun interface b_2<T> {
    fun execute(): T
}
