/* Stand-ins for the event transport runtime's persisted event and its event (renamed). */
package z1

/** Event [c], stored under id [a] for context [b]. */
data class b_2(@JvmField val a: Long, @JvmField val b: s1.k_2, @JvmField val c: Event)

/** An event one metadata entry: name [a], value [b]. */
data class g_2(@JvmField val a: String, @JvmField val b: String)

data class Event(val transportName: String, val payload: String, val metadata: Map<String, String>) {
    /** A builder that starts from this event. */
    fun c() = Builder(this)

    class Builder(private val event: Event) {
        private val metadata = LinkedHashMap(event.metadata)

        fun a(name: String, value: String): Builder = apply { metadata[name] = value }

        fun b() = event.copy(metadata = metadata)
    }
}
