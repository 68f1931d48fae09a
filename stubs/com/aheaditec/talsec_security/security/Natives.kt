/*
 * Stand-in for the security library's native code, which can't be had here. It does on the JVM
 * what each call asks, answering in the keyed frames of checks.ThreatDetector: a frame with what
 * does not match, or the empty frame. A native hook flag and native values can't be seen from the
 * JVM, so f and o answer the empty frame.
 */
package com.aheaditec.talsec_security.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import checks.SignatureCheck
import checks.ThreatDetector
import java.nio.charset.StandardCharsets

class Natives {
    fun f(key: Byte, key2: Byte): ByteArray? = ThreatDetector.frame(byteArrayOf(), key, key2)

    fun o(key: Byte, key2: Byte): ByteArray? = ThreatDetector.frame(byteArrayOf(), key, key2)

    /** The app's package name against the encoded names. */
    fun h(context: Context, names: ByteArray, key: Byte, key2: Byte): ByteArray? =
        answer(context.packageName.takeUnless { it in expected(names, key, key2) }, key, key2)

    /** The app's installer against the encoded source prefixes. */
    fun i(context: Context, prefixes: ByteArray, key: Byte, key2: Byte): ByteArray? {
        val manager = context.packageManager
        @Suppress("DEPRECATION")
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            manager.getInstallerPackageName(context.packageName)
        }.toString()
        return answer(installer.takeUnless { expected(prefixes, key, key2).any(installer::startsWith) }, key, key2)
    }

    /** The app's signing certificate against the encoded hashes: its bytes when none matches. */
    @Suppress("DEPRECATION")
    fun j(context: Context, hashes: ByteArray, key: Byte, key2: Byte): ByteArray? {
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: arrayOf()
        val allowed = expected(hashes, key, key2)
        val certificate = signatures.firstOrNull()?.takeUnless { SignatureCheck.hashSignature(it) in allowed }
        return ThreatDetector.frame(certificate?.toByteArray() ?: byteArrayOf(), key, key2)
    }

    private fun expected(values: ByteArray, key: Byte, key2: Byte): List<String> =
        String(ThreatDetector.unframe(values, key, key2) ?: byteArrayOf(), StandardCharsets.UTF_8).split("\n").filter(String::isNotEmpty)

    private fun answer(mismatch: String?, key: Byte, key2: Byte): ByteArray =
        ThreatDetector.frame((mismatch ?: "").toByteArray(StandardCharsets.UTF_8), key, key2)

    companion object {
        @JvmField val a = Natives()
    }
}
