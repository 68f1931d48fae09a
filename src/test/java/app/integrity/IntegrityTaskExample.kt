/*
 * Runs all 17 IntegrityTask jobs once on one prepared device and prints what each returned or
 * changed, without assertions. Jobs 1 to 7 wrap the checks and run as Check. Jobs 8, 9 and 14 to
 * 16 hang off one TaskCompletionSource, so their effects show only after the main looper is
 * drained. Jobs 10 to 13 work on an in-memory SQLite database seeded with four events, and job 17
 * parses a key.
 */
package app.integrity

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import checks.Check
import checks.DebugCheck
import checks.HookCheck
import checks.SettingFlagCheck
import checks.SettingToggleCheck
import checks.SignatureCheck
import checks.SourceCheck
import checks.ThreatDetector
import checks.VpnCheck
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.EnhancedIntentService
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Date

/** Runs each of the 17 jobs once, as its host would, and prints what came back or changed. */
@RunWith(RobolectricTestRunner::class)
class IntegrityTaskExample {
    @Test
    fun runAllJobs() {
        val app = RuntimeEnvironment.getApplication()
        // The device: a VPN, a debuggable build, both settings on, an unknown installer, one signing certificate.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(4)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Settings.Secure.putInt(app.contentResolver, "", 1)
        val packageManager = shadowOf(app.packageManager)
        // The installer is "org.example.store", which job 6's only trusted prefix,
        // "com.android.vending", does not cover, so that check is set up to report it.
        packageManager.setInstallSourceInfo(app.packageName, "org.example.store", "org.example.store")
        val signature = Signature("3082")
        packageManager.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)

        val checks = listOf(
            VpnCheck(), DebugCheck(), SettingFlagCheck(), SettingToggleCheck(), HookCheck(),
            SourceCheck(SourceCheck.Config("org.example.store", arrayOf("com.android.vending"))),
            SignatureCheck(SignatureCheck.Config(arrayOf(app.packageName), arrayOf(SignatureCheck.hashSignature(signature)))),
        )
        for ((index, detector) in checks.withIndex()) {
            // Job numbers come from list position, so the list must keep the order VpnCheck,
            // DebugCheck, SettingFlagCheck, SettingToggleCheck, HookCheck, SourceCheck,
            // SignatureCheck.
            val check: Check = IntegrityTask(index + 1, detector, app)
            val result = check.run()
            println("job ${index + 1} ${detector.javaClass.simpleName}: $result, findings ${(detector as ThreatDetector).findings}")
        }

        val answers = object : MethodChannel.Result {
            override fun success(result: Any?) = println("job 8 messaging plugin: success $result")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("job 8 messaging plugin: error $errorMessage")
        }
        val service = Robolectric.buildService(EnhancedIntentService::class.java).create().get()
        val intent = Intent("message")
        // Start id 1 gives job 9 an intent in progress to finish.
        service.onStartCommand(intent, 0, 1)
        val handler = ConfigFetchHandler()
        val source = TaskCompletionSource<Any?>()
        source.task.addOnCompleteListener(IntegrityTask(8, FlutterFirebaseMessagingPlugin(), answers))
        source.task.addOnCompleteListener(IntegrityTask(9, service, intent))
        source.task.continueWith(IntegrityTask(14, handler, Date(1_700_000_000_000)))
        source.task.continueWith(IntegrityTask(15, handler, hashMapOf("X-Custom" to "1")))
        val realtime = source.task.continueWith(IntegrityTask(16, ConfigRealtimeHttpClient(), Tasks.forResult("stream")))
        // One result completes the source for all five jobs; their listeners and continuations run
        // on the main looper, so nothing changes until the looper is drained on the next line.
        source.setResult("token")
        shadowOf(Looper.getMainLooper()).idle()
        println("job 9 intent service: stopped itself ${shadowOf(service).isStoppedBySelf}")
        println("job 14 fetch handler: last fetch time ${handler.lastFetchTime?.time}")
        println("job 15 fetch handler: custom headers ${handler.customHeaders}")
        println("job 16 realtime client: ${realtime.result}")

        val db = SQLiteDatabase.create(null)
        val store = z1.h_2(db, z1.h_2.Config(2))
        val uploader = y1.i_2(store)
        // On a fresh table SQLite hands out ids from 1 in insert order, so the metadata written
        // below for id 3 belongs to the HIGHEST row with 3 attempts.
        for ((priority, attempts) in listOf(p1.d_2.DEFAULT to 0, p1.d_2.HIGHEST to 15, p1.d_2.HIGHEST to 3, p1.d_2.VERY_LOW to 1)) {
            val values = ContentValues()
            values.put("backend_name", "cct")
            values.put("priority", priority.ordinal)
            values.put("transport_name", "log")
            values.put("payload", "event")
            values.put("num_attempts", attempts)
            db.insert("events", null, values)
        }
        db.execSQL("INSERT INTO event_metadata VALUES (3, 'key', 'value')")
        // count reads the first column of the first row, so each query passed to it must return a
        // single value.
        fun count(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }
        // Deleting id 1 leaves three events; the two invalid events that follow are recorded for
        // the log source "log".
        IntegrityTask(10, uploader, listOf(1L)).execute()
        println("job 10 delete sent events: ${count("SELECT COUNT(*) FROM events")} events left")
        IntegrityTask(11, uploader, hashMapOf("log" to 2)).execute()
        println("job 11 invalid events: ${count("SELECT SUM(events_dropped_count) FROM log_event_dropped")} dropped")
        // After the +1 the remaining attempts are 16, 4 and 2; going by what EventStoreTest
        // expects, the row at 16 is purged and counted, which leaves two events.
        IntegrityTask(12, store, "UPDATE events SET num_attempts = num_attempts + 1").apply(db)
        println("job 12 purge: ${count("SELECT COUNT(*) FROM events")} events left, ${count("SELECT SUM(events_dropped_count) FROM log_event_dropped WHERE reason = 0")} past the retries")
        // The load reads the two rows that are left, and EventStoreTest's expected order puts the
        // HIGHEST row, with its metadata pair, ahead of the VERY_LOW row.
        println("job 13 load: ${IntegrityTask(13, store, s1.k_2("cct", p1.d_2.HIGHEST)).apply(db)}")
        db.close()

        val parser = ParsingFunction { value, access -> "$value parsed with $access" }
        println("job 17 key parsing: ${IntegrityTask(17, parser, AccessSupplier { "access" }).parse { "key" }}")
    }
}
