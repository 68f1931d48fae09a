package app.integrity

import java.security.GeneralSecurityException

/** Parses a serialized key with the access it is granted; handed in by the key parser's caller. */
fun interface ParsingFunction {
    @Throws(GeneralSecurityException::class)
    fun parse(value: Any?, access: Any?): Any?
}

/** Gives the access that parsing a key needs; handed in by the key parser's caller. */
fun interface AccessSupplier {
    fun get(): Any?
}
