package checks

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Reports a package name or signing certificate other than the expected ones. */
class SignatureCheck(val config: Config) : ThreatDetector() {
    /** [signingHashes]: SHA-256 of the signing certificates in Base64. */
    class Config(val packageNames: Array<String>, val signingHashes: Array<String>)

    /** Whether the app runs from another APK than the one installed under its package name. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun checkInstallation(context: Context): Boolean {
        val installed = context.packageManager.getApplicationInfo(context.packageName, 0)
        return installed.sourceDir != context.applicationInfo.sourceDir
    }

    companion object : HiddenStrings() {
        @JvmStatic
        @Throws(SignatureHashException::class)
        fun hashSignature(signature: Signature): String = try {
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP)
        } catch (e: NoSuchAlgorithmException) {
            throw SignatureHashException(e.message, e)
        }

        @JvmStatic
        fun toCertificate(signature: Signature): X509Certificate =
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(signature.toByteArray())) as X509Certificate
    }
}
