/* Stand-in for the event transport runtime's transport context (renamed): a backend and a priority. */
package s1

data class k_2(val backendName: String, @JvmField val c: p1.d_2) {
    /** This context at [priority]. */
    fun b(priority: p1.d_2) = k_2(backendName, priority)
}
