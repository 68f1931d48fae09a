package checks

import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/** Reports hooking frameworks: their packages, classes, stack frames, native answers and libraries. */
class HookCheck : ThreatDetector() {
    fun checkNativeFlag(answer: ByteArray?, key: Byte, key2: Byte, name: String): Boolean? =
        readAnswer(answer, key, key2, name)?.let { it[0].toInt() != 0 }

    /** Native values as big-endian ints. */
    fun checkNativeValues(answer: ByteArray?, key: Byte, key2: Byte, name: String): IntArray? =
        readAnswer(answer, key, key2, name)?.let { payload ->
            val buffer = ByteBuffer.wrap(payload).asIntBuffer()
            IntArray(buffer.remaining()).also { buffer.get(it) }
        }

    fun reportValues(values: IntArray) = report(String(unmask(valuesKey)), values.joinToString(","))

    /** [detectedMarker] when the framework's marker file exists. */
    fun checkMarker(): ByteArray = if (File(String(unmask(markerFile))).exists()) detectedMarker else cleanMarker

    /** Whether the framework's class is loaded in this runtime. */
    fun checkRuntime(): Boolean = try {
        Class.forName(String(unmask(runtimeClass)), false, javaClass.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /** Whether a library of the framework is mapped into this process. */
    fun checkLibraries(): Boolean = try {
        val library = String(unmask(libraryName))
        File("/proc/self/maps").readLines().any { it.substringAfterLast('/') == library }
    } catch (e: Exception) {
        false
    }

    companion object : HiddenStrings() {
        // Hidden strings: the indicator names are kept masked.
        @JvmField val injectedClass = byteArrayOf()
        @JvmField val primaryPackage = byteArrayOf()
        @JvmField val secondaryPackage = byteArrayOf()
        @JvmField val frameClass = byteArrayOf()
        @JvmField val suspectClass = byteArrayOf()
        @JvmField val suspectMethod = byteArrayOf()
        @JvmField val injectedEntryMethod = byteArrayOf()
        @JvmField val injectedHelperMethod = byteArrayOf()
        private val markerFile = byteArrayOf()
        private val runtimeClass = byteArrayOf()
        private val libraryName = byteArrayOf()
        private val valuesKey = byteArrayOf()

        /** Two distinct one-byte markers: the stack-trace check's index falls out of their range. */
        @JvmField val detectedMarker = ByteArray(1)
        @JvmField val cleanMarker = ByteArray(1)

        /** No decoder is written here: the bytes stay as they are. */
        @JvmStatic
        fun unmask(bytes: ByteArray): ByteArray = bytes

        @JvmStatic
        fun logError(message: String, e: Exception) {
            Log.e("HookCheck", message, e)
        }
    }
}
