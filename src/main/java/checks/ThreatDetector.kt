package checks

import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import java.util.EnumMap

/**
 * Base of the checks: records each finding (key, detail) in [findings] and the flags the checks set.
 * Native answers come as keyed frames: payload bytes and a checksum byte (the first key folded by XOR
 * over the payload), every byte XOR the second key.
 */
open class ThreatDetector {
    val findings = ArrayList<Pair<String, String>>()
    val flags = EnumMap<ThreatFlag, Boolean>(ThreatFlag::class.java)
    val hookResult = byteArrayOf(-1, 1)
    val errorResult = byteArrayOf(-1, 2)
    val emptyResult = byteArrayOf()

    fun report(key: String, detail: String) {
        findings.add(Pair(key, detail))
    }

    fun reportError(key: String, message: String) = report(key, message)

    fun reportCertificate(key: String, certificate: X509Certificate) =
        report(key, certificate.subjectX500Principal.name)

    /** A native answer's payload, or null after reporting why there is none, as the certificate is read. */
    fun checkNativeResult(answer: ByteArray?, key: Byte, key2: Byte, name: String): String? =
        readAnswer(answer, key, key2, name)?.let { String(it, StandardCharsets.UTF_8) }

    protected fun readAnswer(answer: ByteArray?, key: Byte, key2: Byte, name: String): ByteArray? {
        if (answer == null) {
            reportError(name, "nativeApiNullDetected")
            return null
        }
        val payload = unframe(answer, key, key2)
        when {
            payload == null -> reportError(name, "nativeApiExternHookDetected")
            payload.contentEquals(hookResult) -> reportError(name, "nativeApiHookDetected")
            payload.contentEquals(errorResult) -> reportError(name, "nativeApiErrorDetected")
            payload.contentEquals(emptyResult) -> {}
            else -> return payload
        }
        return null
    }

    companion object {
        /** The frame of [values], separated by newlines. */
        @JvmStatic
        fun encode(values: Array<String>, key: Byte, key2: Byte): ByteArray =
            frame(values.joinToString("\n").toByteArray(StandardCharsets.UTF_8), key, key2)

        @JvmStatic
        fun frame(payload: ByteArray, key: Byte, key2: Byte): ByteArray {
            var checksum = key.toInt()
            val frame = ByteArray(payload.size + 1)
            for (i in payload.indices) {
                checksum = checksum xor payload[i].toInt()
                frame[i] = (payload[i].toInt() xor key2.toInt()).toByte()
            }
            frame[payload.size] = (checksum xor key2.toInt()).toByte()
            return frame
        }

        /** The payload of [frame], or null when it is empty or its checksum is wrong. */
        @JvmStatic
        fun unframe(frame: ByteArray, key: Byte, key2: Byte): ByteArray? {
            if (frame.isEmpty()) return null
            val bytes = ByteArray(frame.size) { (frame[it].toInt() xor key2.toInt()).toByte() }
            val payload = bytes.copyOf(bytes.size - 1)
            return if (payload.fold(key.toInt()) { sum, b -> sum xor b.toInt() }.toByte() == bytes.last()) payload else null
        }
    }
}
