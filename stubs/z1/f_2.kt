/* Stand-in for the event transport runtime's store function (renamed): work on the store's database. */
package z1

fun interface f_2<T, U> {
    fun apply(input: T): U
}
