package keys

/** The serialized key that is parsed; handed in by the key parser's caller. */
fun interface KeySource {
    fun value(): Any?
}
