package checks

/** One security check; [run] reports what it found on its receiver and returns what passed. */
fun interface Check {
    fun run(): CheckResult
}

/** The three parts of a check's verdict; true: that part passed. */
data class CheckResult(val first: Boolean, val second: Boolean, val third: Boolean)

/** Flags that the checks set on their detector. */
enum class ThreatFlag { SIGNATURE_STATE, SIGNATURE_CHECK, SOURCE_CHECK }

class SignatureHashException(message: String?, cause: Throwable?) : Exception(message, cause)

/** The hidden-string access of a check's companion: no decoder is written here, the bytes stay as they are. */
open class HiddenStrings {
    fun decode(bytes: ByteArray, key: ByteArray) {
    }
}
