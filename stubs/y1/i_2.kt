/* Stand-in for the event transport runtime's uploader (renamed): it holds the event store in both its roles. */
package y1

class i_2(store: z1.h_2) {
    @JvmField val c = store
    @JvmField val i = store
}
