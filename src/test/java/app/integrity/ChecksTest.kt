/*
 * Runs jobs 1 to 7 of IntegrityTask on the Robolectric application, each wrapping one check, and
 * drives them by changing device state through shadows: network capabilities, application flags,
 * secure settings, installed packages, install source and signatures. Each check is judged by the
 * CheckResult that run() returns and by the findings and flags left on its detector. Findings pile
 * up across runs on the same detector, so several tests count them after one clean run and one
 * failing run. The last test works the keyed native frames of ThreatDetector directly.
 */
package app.integrity

import android.app.Application
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import checks.CheckResult
import checks.DebugCheck
import checks.HookCheck
import checks.SettingFlagCheck
import checks.SettingToggleCheck
import checks.SignatureCheck
import checks.SourceCheck
import checks.ThreatDetector
import checks.ThreatFlag
import checks.VpnCheck
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Robolectric resets the application between tests, so flags, settings and packages set in
        // one test do not reach the next.
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun vpnNetworkIsReported() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The capabilities are attached to the active network, which is the network the check is
        // expected to read.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, caps)
        val check = VpnCheck()
        assertEquals(CheckResult(false, true, true), IntegrityTask(1, check, app).run())
        assertEquals(1, check.findings.size)
    }

    @Test
    fun debuggableAppIsReported() {
        val check = DebugCheck()
        assertEquals(CheckResult(true, true, true), IntegrityTask(2, check, app).run())
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The same detector ran clean first; its single finding shows that a passing run adds
        // none.
        assertEquals(CheckResult(false, true, true), IntegrityTask(2, check, app).run())
        assertEquals(1, check.findings.size)
    }

    @Test
    fun settingsSwitchedOnAreReported() {
        val flagCheck = SettingFlagCheck()
        val toggleCheck = SettingToggleCheck()
        assertEquals(CheckResult(true, true, true), IntegrityTask(3, flagCheck, app).run())
        // The setting's name is a hidden string: empty here.
        Settings.Secure.putInt(app.contentResolver, "", 1)
        assertEquals(CheckResult(false, true, true), IntegrityTask(3, flagCheck, app).run())
        assertEquals(CheckResult(false, true, true), IntegrityTask(4, toggleCheck, app).run())
        // Each detector ends with one finding: flagCheck's earlier clean run added nothing, and
        // toggleCheck ran only once.
        assertEquals(1, flagCheck.findings.size)
        assertEquals(1, toggleCheck.findings.size)
    }

    @Test
    fun hookPackageIsReported() {
        val check = HookCheck()
        assertEquals(CheckResult(true, true, true), IntegrityTask(5, check, app).run())
        // The list is empty before any hook package is installed, so both findings counted below
        // come from the second run.
        assertEquals(listOf<Pair<String, String>>(), check.findings)
        // The hook packages' names are hidden strings: empty here.
        val hookPackage = PackageInfo()
        hookPackage.packageName = ""
        hookPackage.applicationInfo = ApplicationInfo().apply { packageName = "" }
        shadowOf(app.packageManager).installPackage(hookPackage)
        assertEquals(CheckResult(false, true, true), IntegrityTask(5, check, app).run())
        assertEquals(2, check.findings.size)
    }

    @Test
    fun untrustedInstallerIsReported() {
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "org.example.store", "org.example.store")
        val trusted = SourceCheck(SourceCheck.Config("org.example.store", arrayOf("org.example.store")))
        assertEquals(CheckResult(true, true, true), IntegrityTask(6, trusted, app).run())
        assertEquals(true, trusted.flags[ThreatFlag.SOURCE_CHECK])
        val check = SourceCheck(SourceCheck.Config("org.example.store", arrayOf("com.android.vending")))
        // "org.example.store" does not start with "com.android.vending", so only the second part
        // fails and the installer's name becomes the last finding's detail.
        assertEquals(CheckResult(true, false, true), IntegrityTask(6, check, app).run())
        assertEquals("org.example.store", check.findings.last().second)
    }

    /**
     * Puts one signature into the package info that the package manager hands out, so the check
     * and hashSignature read the same certificate; the signature is returned so the caller can
     * hash it.
     */
    private fun sign(): Signature {
        val signature = Signature(CERTIFICATE)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        return signature
    }

    @Test
    fun expectedSignatureAndPackagePass() {
        val hash = SignatureCheck.hashSignature(sign())
        val check = SignatureCheck(SignatureCheck.Config(arrayOf(app.packageName), arrayOf(hash)))
        assertEquals(CheckResult(true, true, true), IntegrityTask(7, check, app).run())
        assertEquals(false, check.flags[ThreatFlag.SIGNATURE_CHECK])
        assertEquals(listOf<Pair<String, String>>(), check.findings)
    }

    @Test
    fun otherSignaturePackageAndApkAreReported() {
        val hash = SignatureCheck.hashSignature(sign())
        val runningElsewhere = object : ContextWrapper(app) {
            // The info is copied, so the application's own info keeps its sourceDir; the package
            // manager still reports that path, so checkInstallation sees the two paths differ.
            override fun getApplicationInfo() = ApplicationInfo(app.applicationInfo).apply { sourceDir = "/data/app/other.apk" }
        }
        // "expected" has eight characters and can never equal a 44-character Base64 SHA-256
        // digest, so the hash check fails whatever certificate is installed.
        val check = SignatureCheck(SignatureCheck.Config(arrayOf("org.example.app"), arrayOf("expected")))
        assertEquals(CheckResult(false, false, false), IntegrityTask(7, check, runningElsewhere).run())
        assertEquals(true, check.flags[ThreatFlag.SIGNATURE_CHECK])
        // The details must come in the order they were reported, so changing the order in which
        // the check reports breaks this list.
        val details = check.findings.map { it.second }
        // The app's hash and certificate, its package name, then the native answers: the name and the certificate's hash.
        assertEquals(listOf(hash, "CN=test", app.packageName, app.packageName, hash), details)
    }

    @Test
    fun nativeAnswersAreReadByTheirFrame() {
        val check = HookCheck()
        // With these keys, frame(byteArrayOf(1)) folds 0x35 xor 0x01 into the checksum 0x34 and
        // masks both bytes with 0x5a, giving [0x5b, 0x6e]; unframe removes the mask and finds 0x34
        // again, so the flag reads true.
        val key: Byte = 0x35
        val key2: Byte = 0x5a
        assertNull(check.checkNativeFlag(null, key, key2, "flag"))
        val frame = ThreatDetector.frame(byteArrayOf(1), key, key2)
        assertEquals(true, check.checkNativeFlag(frame, key, key2, "flag"))
        // The checksum byte becomes 0x6f, which unmasks to 0x35 instead of the expected 0x34, so
        // unframe returns null and the answer counts as an outside hook.
        frame[1] = (frame[1] + 1).toByte()
        assertNull(check.checkNativeFlag(frame, key, key2, "flag"))
        assertNull(check.checkNativeResult(ThreatDetector.frame(check.hookResult, key, key2), key, key2, "name"))
        assertNull(check.checkNativeResult(ThreatDetector.frame(check.errorResult, key, key2), key, key2, "name"))
        // An empty payload still frames to one byte, 0x35 xor 0x5a = 0x6f, and passes the
        // checksum; it matches emptyResult, so null comes back with no finding, which is why the
        // list below holds four entries.
        assertNull(check.checkNativeValues(ThreatDetector.frame(byteArrayOf(), key, key2), key, key2, "values"))
        assertEquals(
            listOf("nativeApiNullDetected", "nativeApiExternHookDetected", "nativeApiHookDetected", "nativeApiErrorDetected"),
            check.findings.map { it.second },
        )
        val values = ThreatDetector.frame(byteArrayOf(0, 0, 0, 7, 0, 0, 1, 0), key, key2)
        // The eight payload bytes read as two big-endian ints: 0x00000007 is 7 and 0x00000100 is
        // 256.
        assertArrayEquals(intArrayOf(7, 256), check.checkNativeValues(values, key, key2, "values"))
    }

    private companion object {
        /** A self-signed certificate for CN=test, DER in hex. */
        const val CERTIFICATE =
            "308201753082011ba00302010202145ba31eb734abe762b239ff2749376ac8410958da300a06082a8648ce3d04030230" +
            "0f310d300b06035504030c04746573743020170d3236313231363137313333395a180f32313236313132323137313333" +
            "395a300f310d300b06035504030c04746573743059301306072a8648ce3d020106082a8648ce3d03010703420004b669" +
            "d801bfcbbccfe112d0a6d5d9e050213c54354218fb6f66780f18b41b265f38b76a9b56f2e66d4dfe5ead46b4313906c9" +
            "7cee1dbe4109c680fe1d8cc9faeda3533051301d0603551d0e0416041470f86944109f12adfd50cf626af6162b6b7976" +
            "be301f0603551d2304183016801470f86944109f12adfd50cf626af6162b6b7976be300f0603551d130101ff04053003" +
            "0101ff300a06082a8648ce3d040302034800304502204079da668bb0f6dfc1c00465de9bcb57e098c65a82744977b8ef" +
            "7581d818c384022100ded29bbfb2596c07ac80ef785ce1e961b5e32fc30b21b402803715e20cb006fa"
    }
}
