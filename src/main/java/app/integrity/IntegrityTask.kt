/*
 * Holds a type code plus a captured receiver and argument, and uses the code to pick one of
 * several unrelated jobs each time a callback interface invokes it. run() performs app and device
 * integrity checks: VPN, debugger, two secure-setting checks, hooking, install source and signing.
 * Each builds a CheckResult of three booleans that are true when that group found nothing, and
 * each reports findings through the receiver's report methods and flags. apply() and execute()
 * work on a SQLite event store: they purge events that reached the attempt limit, load events
 * together with their metadata, delete events by id and record invalid payloads. onComplete() and
 * then() pass a finished Task to Firebase or Flutter helpers. The receiver and argument are cast
 * anew in each branch, so a type code paired with the wrong objects fails with ClassCastException.
 */
package app.integrity

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.util.Base64

import checks.Check
import checks.CheckResult
import checks.DebugCheck
import checks.HookCheck
import checks.SettingFlagCheck
import checks.SettingToggleCheck
import checks.SignatureCheck
import checks.SignatureHashException
import checks.SourceCheck
import checks.ThreatDetector
import checks.ThreatFlag
import checks.VpnCheck

import com.aheaditec.talsec_security.security.Natives
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.EnhancedIntentService
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient

import dalvik.system.DexClassLoader

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin

import keys.KeySource

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Date

import kotlin.random.Random

/**
 * Runs one of several callbacks, selected by [type], with the captured [receiver] and [argument].
 */
class IntegrityTask(
    @JvmField val type: Int,
    @JvmField val receiver: Any?,
    @JvmField val argument: Any?,
) : Check, OnCompleteListener<Any?>, A1.b_2<Any?>, z1.f_2<Any?, Any?>, Continuation<Any?, Any?> {

    /**
     * Combines three signals: an attached debugger and the debuggable manifest flag clear the
     * first result field, and a tracer count read from a status file clears the second. The third
     * field is always true. Each hit is also reported through check.flag before the result is
     * built.
     */
    private fun checkDebugger(): CheckResult {
        val check = receiver as DebugCheck
        // Reports only a debugger that is attached at the moment of the call, so one attached
        // later goes unseen until the next run.
        val debuggerConnected = Debug.isDebuggerConnected()
        var tracerFound = false
        val charset = StandardCharsets.UTF_8
        val debuggerFlagged: Boolean
        if (debuggerConnected) {
            val bs = byteArrayOf()
            DebugCheck.decode(bs, byteArrayOf())
            check.flag(String(bs, charset).intern())
            debuggerFlagged = true
        } else {
            debuggerFlagged = false
        }
        val debuggable: Boolean
        // FLAG_DEBUGGABLE is one bit of the flags word, so the test masks it out instead of
        // comparing the whole value.
        if (((argument as Context).applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val bs = byteArrayOf()
            DebugCheck.decode(bs, byteArrayOf())
            check.flag(String(bs, charset).intern())
            debuggable = true
        } else {
            debuggable = false
        }
        // Both inputs were already computed above, so the non-short-circuit or only merges them.
        val detected = debuggable or debuggerFlagged
        val prefixBytes = byteArrayOf()
        DebugCheck.decode(prefixBytes, byteArrayOf())
        val prefix = String(prefixBytes, charset).intern()
        // Any failure here is swallowed and leaves tracerFound false: a missing file, a read
        // error, or an unparsable number from Integer.decode. Such a failure therefore counts as
        // no tracer.
        try {
            val pathBytes = byteArrayOf()
            DebugCheck.decode(pathBytes, byteArrayOf())
            val path = String(pathBytes, charset).intern()
            // Only the first line starting with the prefix decides.
            tracerFound = BufferedReader(InputStreamReader(FileInputStream(path)), 1000).use { bufferedReader ->
                var traced = false
                // readLine returns null at end of file, which ends the loop; if no line matches
                // the prefix, traced stays false.
                while (true) {
                    val readLine = bufferedReader.readLine() ?: break
                    // The strict length test guarantees at least one character after the prefix.
                    // For a 4-character prefix and a 9-character line, the substring below starts
                    // at index 5, which skips the single separator character.
                    if (readLine.length > prefix.length &&
                        readLine.substring(0, prefix.length).equals(prefix, ignoreCase = true)
                    ) {
                        // Integer.decode accepts decimal, 0x hex and leading-zero octal, and the
                        // trim first drops spaces and control characters. Only a value above zero
                        // counts as a tracer, so 0 leaves the result clean.
                        if (Integer.decode(readLine.substring(prefix.length + 1).trim { it <= ' ' }) > 0) {
                            val bs = byteArrayOf()
                            DebugCheck.decode(bs, byteArrayOf())
                            check.flag(String(bs, charset).intern())
                            traced = true
                        }
                        break
                    }
                }
                traced
            }
        } catch (e: Exception) {
        }
        // The first field covers the debugger and debuggable flag, the second covers the tracer,
        // and the third has nothing to cover.
        return CheckResult(!detected, !tracerFound, true)
    }

    /**
     * Reads one Settings.Secure integer with a default of 0. Only the exact value 1 is reported,
     * so a missing setting, an error, or a value such as 2 all pass.
     */
    private fun checkSettingFlag(): CheckResult {
        val context = argument as Context
        val check: ThreatDetector = receiver as SettingFlagCheck
        var detected = false
        var value = 0
        // The default of 0 covers a missing setting, and a thrown exception leaves value at 0 as
        // well, so neither is ever reported.
        try {
            val bs = byteArrayOf()
            SettingFlagCheck.decode(bs, byteArrayOf())
            value = Settings.Secure.getInt(context.contentResolver, String(bs, StandardCharsets.UTF_8).intern(), 0)
        } catch (e: Exception) {
        }
        if (value == 1) {
            val charset = StandardCharsets.UTF_8
            val bs = byteArrayOf()
            SettingFlagCheck.decode(bs, byteArrayOf())
            val key = String(bs, charset).intern()
            val bs1 = byteArrayOf()
            SettingFlagCheck.decode(bs1, byteArrayOf())
            check.report(key, String(bs1, charset).intern())
            detected = true
        }
        // Only the first field can fail; the other two are fixed at true.
        return CheckResult(!detected, true, true)
    }

    /**
     * Same logic as checkSettingFlag, but the setting name and report strings come from
     * SettingToggleCheck.
     */
    private fun checkSettingToggle(): CheckResult {
        val context = argument as Context
        val check: ThreatDetector = receiver as SettingToggleCheck
        var detected = false
        var value = 0
        try {
            val bs = byteArrayOf()
            SettingToggleCheck.decode(bs, byteArrayOf())
            value = Settings.Secure.getInt(context.contentResolver, String(bs, StandardCharsets.UTF_8).intern(), 0)
        } catch (e: Exception) {
        }
        if (value == 1) {
            val charset = StandardCharsets.UTF_8
            val bs = byteArrayOf()
            SettingToggleCheck.decode(bs, byteArrayOf())
            val key = String(bs, charset).intern()
            val bs1 = byteArrayOf()
            SettingToggleCheck.decode(bs1, byteArrayOf())
            check.report(key, String(bs1, charset).intern())
            detected = true
        }
        return CheckResult(!detected, true, true)
    }

    /**
     * Builds three result groups. The first comes from probing two installed packages, a native
     * flag and a loaded dex file. The second comes from inspecting the stack trace and
     * check.checkMarker. The third comes from checkRuntime, a native value array and
     * checkLibraries. Every hit is reported through check.report before its group is marked.
     */
    private fun checkHooks(): CheckResult {
        val check = receiver as HookCheck
        // The two marker arrays are later compared by reference with ===, not by content, so each
        // result variable must hold one of these exact objects.
        val injectedClass = HookCheck.injectedClass
        val context = argument as Context
        val packageManager = context.packageManager
        val detectedMarker = HookCheck.detectedMarker
        val cleanMarker = HookCheck.cleanMarker
        val charset = StandardCharsets.UTF_8
        var packageResult: ByteArray
        // Without a package manager the package probe is skipped and treated as clean.
        if (packageManager == null) {
            packageResult = cleanMarker
        } else {
            // Installed package check
            val packages = ArrayList<String>(2)
            packages.add(String(HookCheck.unmask(HookCheck.primaryPackage), charset))
            packages.add(String(HookCheck.unmask(HookCheck.secondaryPackage), charset))
            packageResult = cleanMarker
            // A NameNotFoundException means that package is not installed, so the loop moves on to
            // the next one without reporting.
            for (i in 0 until packages.size) {
                val applicationInfo: ApplicationInfo? = try {
                    // Android 13 (API 33) added the ApplicationInfoFlags overload; older releases
                    // take the plain int flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageManager.getApplicationInfo(
                            packages[i],
                            PackageManager.ApplicationInfoFlags.of(0),
                        )
                    } else {
                        packageManager.getApplicationInfo(packages[i], 0)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    continue
                }
                if (applicationInfo != null) {
                    val bs3 = byteArrayOf()
                    HookCheck.decode(bs3, byteArrayOf())
                    val key = String(bs3, charset).intern()
                    val builder = StringBuilder()
                    val label: String
                    // The report label depends on which of the two packages was found, index 0 or
                    // index 1.
                    if (i == 0) {
                        val bs4 = byteArrayOf()
                        HookCheck.decode(bs4, byteArrayOf())
                        label = String(bs4, charset)
                    } else {
                        val bs4 = byteArrayOf()
                        HookCheck.decode(bs4, byteArrayOf())
                        label = String(bs4, charset)
                    }
                    val bs5 = byteArrayOf()
                    HookCheck.decode(bs5, byteArrayOf())
                    check.report(key, builder.append(label.intern()).append(String(bs5, charset).intern()).toString())
                }
                // Marks detection once any probed package resolves to an entry whose name is in
                // the probe list; a later miss never resets it.
                if (applicationInfo != null && packages.contains(applicationInfo.packageName)) {
                    packageResult = detectedMarker
                }
            }
        }
        // This is true only if the loop replaced the clean marker with the detected one.
        val packageDetected = cleanMarker !== packageResult
        val random = Random.Default
        // A fresh random pair is drawn on every run, and the same two bytes go to both Natives.a.f
        // and checkNativeFlag.
        val flagKey = random.nextBytes(1).first()
        val flagKey2 = random.nextBytes(1).first()
        val nativeFlag = Natives.a.f(flagKey, flagKey2)
        val flagName = byteArrayOf()
        HookCheck.decode(flagName, byteArrayOf())
        val flagResult: Boolean? = check.checkNativeFlag(nativeFlag, flagKey, flagKey2, String(flagName, charset).intern())
        val nativeDetected: Boolean
        // A null result from checkNativeFlag counts the same as false.
        if (flagResult != null && flagResult) {
            val bs3 = byteArrayOf()
            HookCheck.decode(bs3, byteArrayOf())
            val key = String(bs3, charset).intern()
            val bs4 = byteArrayOf()
            HookCheck.decode(bs4, byteArrayOf())
            check.report(key, String(bs4, charset).intern())
            nativeDetected = true
        } else {
            nativeDetected = false
        }
        val packageOrNative = packageDetected or nativeDetected
        var dexResult: ByteArray
        // Runs only if a file exists at the decoded path. It loads that file with DexClassLoader,
        // with the app's private directory for optimized output and the system class loader as
        // parent, then calls a static method by reflection.
        try {
            val bs4 = byteArrayOf()
            HookCheck.decode(bs4, byteArrayOf())
            val path = String(bs4, charset).intern()
            val file = File(path)
            if (file.exists()) {
                val bs5 = byteArrayOf()
                HookCheck.decode(bs5, byteArrayOf())
                val dir = context.getDir(String(bs5, charset).intern(), Context.MODE_PRIVATE)
                val loader: ClassLoader = DexClassLoader(
                    file.path,
                    dir.path,
                    null,
                    ClassLoader.getSystemClassLoader(),
                )
                val loadedClass = loader.loadClass(String(HookCheck.unmask(injectedClass), charset))
                val bs7 = byteArrayOf()
                HookCheck.decode(bs7, byteArrayOf())
                val declaredMethod = loadedClass.getDeclaredMethod(String(bs7, charset).intern())
                // setAccessible lets the reflective call reach a method that is not public.
                if (!declaredMethod.isAccessible) {
                    declaredMethod.isAccessible = true
                }
                // invoke(null) works only for a static method. A non-Int return makes the cast
                // throw, which the catch below logs and treats as clean.
                val invoke = declaredMethod.invoke(null) as Int?
                if (invoke != null) {
                    val bs8 = byteArrayOf()
                    HookCheck.decode(bs8, byteArrayOf())
                    val key = String(bs8, charset).intern()
                    val bs9 = byteArrayOf()
                    HookCheck.decode(bs9, byteArrayOf())
                    check.report(key, String(bs9, charset).intern() + invoke)
                    dexResult = detectedMarker
                } else {
                    dexResult = cleanMarker
                }
            } else {
                dexResult = cleanMarker
            }
        } catch (e: Exception) {
            val bs4 = byteArrayOf()
            HookCheck.decode(bs4, byteArrayOf())
            HookCheck.logError(String(bs4, charset).intern(), e)
            dexResult = cleanMarker
        }
        // The first group fails if any of the package probe, native flag or dex probe fired.
        val firstDetected = packageOrNative or (dexResult === detectedMarker)
        // Stack trace check
        var traceResult: ByteArray
        try {
            // Out of range on purpose; the resulting stack trace is inspected.
            val value = cleanMarker[detectedMarker.size + 1 - cleanMarker.size * detectedMarker.size]
            // These lines run only if the read did not throw. traceResult then holds a new array
            // that matches neither marker, so the trace group counts as clean.
            traceResult = ByteArray(3)
            traceResult[0] = value
            traceResult[1] = value
            traceResult[2] = value
        } catch (e: Exception) {
            // The trace of the exception thrown just above lists the current call chain, and that
            // chain is scanned frame by frame.
            val stackTrace = e.stackTrace
            traceResult = cleanMarker
            var frameCount = 0
            for (element in stackTrace) {
                // Because && short-circuits, frameCount rises only on frames of frameClass. The
                // report fires exactly when the second such frame is seen, and later occurrences
                // do not repeat it.
                if (element.className == String(HookCheck.unmask(HookCheck.frameClass), charset) && ++frameCount == 2) {
                    val bs6 = byteArrayOf()
                    HookCheck.decode(bs6, byteArrayOf())
                    val key = String(bs6, charset).intern()
                    val bs7 = byteArrayOf()
                    HookCheck.decode(bs7, byteArrayOf())
                    check.report(key, String(bs7, charset).intern())
                    traceResult = detectedMarker
                }
                // A frame from the suspect class counts only when its method name matches as well.
                if (element.className == String(HookCheck.unmask(HookCheck.suspectClass), charset)) {
                    if (element.methodName == String(HookCheck.unmask(HookCheck.suspectMethod), charset)) {
                        val bs8 = byteArrayOf()
                        HookCheck.decode(bs8, byteArrayOf())
                        val key = String(bs8, charset).intern()
                        val bs9 = byteArrayOf()
                        HookCheck.decode(bs9, byteArrayOf())
                        check.report(key, String(bs9, charset).intern())
                        traceResult = detectedMarker
                    }
                }
                // Frames from the class that the dex probe loads are checked against two method
                // names, here and in the next block, and each has its own report.
                if (element.className == String(HookCheck.unmask(injectedClass), charset)) {
                    if (element.methodName == String(HookCheck.unmask(HookCheck.injectedEntryMethod), charset)) {
                        val bs9 = byteArrayOf()
                        HookCheck.decode(bs9, byteArrayOf())
                        val key = String(bs9, charset).intern()
                        val bs10 = byteArrayOf()
                        HookCheck.decode(bs10, byteArrayOf())
                        check.report(key, String(bs10, charset).intern())
                        traceResult = detectedMarker
                    }
                }
                if (element.className == String(HookCheck.unmask(injectedClass), charset)) {
                    if (element.methodName == String(HookCheck.unmask(HookCheck.injectedHelperMethod), charset)) {
                        val bs10 = byteArrayOf()
                        HookCheck.decode(bs10, byteArrayOf())
                        val key = String(bs10, charset).intern()
                        val bs11 = byteArrayOf()
                        HookCheck.decode(bs11, byteArrayOf())
                        check.report(key, String(bs11, charset).intern())
                        traceResult = detectedMarker
                    }
                }
            }
        }
        // The non-short-circuit or makes sure check.checkMarker() is called even when the trace
        // already found something.
        val secondDetected = (cleanMarker === detectedMarker) or (traceResult === detectedMarker) or
            (check.checkMarker() === detectedMarker)
        val runtimeDetected = check.checkRuntime()
        val random2 = Random.Default
        val valuesKey = random2.nextBytes(1).first()
        val valuesKey2 = random2.nextBytes(1).first()
        val nativeValues = Natives.a.o(valuesKey, valuesKey2)
        val valuesName = byteArrayOf()
        HookCheck.decode(valuesName, byteArrayOf())
        val values: IntArray? = check.checkNativeValues(nativeValues, valuesKey, valuesKey2, String(valuesName, charset).intern())
        val valuesDetected: Boolean
        // Only a non-empty array counts as detection; null or empty passes, and reportValues
        // receives the whole array.
        if (values != null && values.size > 0) {
            check.reportValues(values)
            valuesDetected = true
        } else {
            valuesDetected = false
        }
        val thirdDetected = runtimeDetected or valuesDetected or check.checkLibraries()
        // Each field is true when nothing in its group fired.
        return CheckResult(!firstDetected, !secondDetected, !thirdDetected)
    }

    /**
     * Checks the recorded source string and stores the outcome in the SOURCE_CHECK flag. The
     * source passes if it starts with either of two built-in prefixes or with any prefix in
     * config.sourcePrefixes. A native cross-check then sets the second field, and the third field
     * is always true.
     */
    private fun checkSource(): CheckResult {
        val check = receiver as SourceCheck
        val config = check.config
        val charset = StandardCharsets.UTF_8
        var source = config.source
        // A null source in config is replaced by a decoded default before the prefix tests.
        if (source == null) {
            val bs = byteArrayOf()
            SourceCheck.decode(bs, byteArrayOf())
            source = String(bs, charset).intern()
        }
        val bs = byteArrayOf()
        SourceCheck.decode(bs, byteArrayOf())
        val startsWith = source.startsWith(String(bs, charset).intern())
        val bs1 = byteArrayOf()
        SourceCheck.decode(bs1, byteArrayOf())
        val startsWith1 = source.startsWith(String(bs1, charset).intern())
        val prefixes = config.sourcePrefixes
        var verified = false
        var prefixMatch = false
        // The loop ORs every prefix test without stopping early; an empty prefix list leaves
        // prefixMatch false.
        for (prefix in prefixes) {
            prefixMatch = prefixMatch or source.startsWith(prefix)
        }
        val trusted = startsWith1 || startsWith || prefixMatch
        // Only a failing source is reported, with the source string itself as the detail.
        if (!trusted) {
            val bs2 = byteArrayOf()
            SourceCheck.decode(bs2, byteArrayOf())
            check.report(String(bs2, charset).intern(), source)
        }
        check.flags.set(ThreatFlag.SOURCE_CHECK, trusted)
        val random = Random.Default
        val key = random.nextBytes(1).first()
        val key2 = random.nextBytes(1).first()
        // The configured prefixes are encoded with a fresh random byte pair, and the same pair
        // goes to Natives.a.i and checkNativeResult.
        val encoded = ThreatDetector.encode(prefixes, key, key2)
        val nativeResult = Natives.a.i(argument as Context, encoded, key, key2)
        val bs4 = byteArrayOf()
        SourceCheck.decode(bs4, byteArrayOf())
        val mismatch: String? = check.checkNativeResult(nativeResult, key, key2, String(bs4, charset).intern())
        // A non-null string from checkNativeResult is reported and leaves verified false; null
        // sets it true.
        if (mismatch != null) {
            val bs5 = byteArrayOf()
            SourceCheck.decode(bs5, byteArrayOf())
            check.report(String(bs5, charset).intern(), mismatch)
        } else {
            verified = true
        }
        return CheckResult(trusted, verified, true)
    }

    /**
     * Casts receiver to ParsingFunction and argument to AccessSupplier, then passes source.value()
     * and the supplier's value to parse. Any GeneralSecurityException from those calls reaches the
     * caller.
     */
    @Throws(GeneralSecurityException::class)
    fun parse(source: KeySource): Any? {
        return (receiver as ParsingFunction).parse(source.value(), (argument as AccessSupplier).get())
    }

    /**
     * Type 12 runs the given SQL, records and then deletes events with at least 16 attempts, and
     * returns null. Any other type loads a bounded batch of events for a transport context,
     * attaches their metadata and returns the list.
     */
    override fun apply(input: Any?): Any? {
        when (type) {
            12 -> {
                val database = input as SQLiteDatabase
                val store = receiver as z1.h_2
                // The SQL passed in as argument runs first, before the attempt counts are read.
                database.compileStatement(argument as String).execute()
                // Each transport name gets one call to store.e with its count of events at or
                // above the limit and the MAX_RETRIES_REACHED reason. These rows are recorded
                // before the delete below removes them.
                val cursor = database.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                    null,
                )
                try {
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transportName = cursor.getString(1)
                        store.e(count.toLong(), v1.c_2.MAX_RETRIES_REACHED, transportName)
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if store.e throws.
                    cursor.close()
                }
                // The delete uses the same >= 16 test as the count, so the rows that were counted
                // are the rows removed: 15 attempts stays and 16 goes.
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                return null
            }
            else -> {
                val database = input as SQLiteDatabase
                val store = receiver as z1.h_2
                val storeConfig = store.d
                val limit = storeConfig.b
                val transportContext = argument as s1.k_2
                // The first call loads events at the context's own priority up to the limit. The
                // loop then fills the remaining space from the other priorities in enum order.
                // With a limit of 10 and 7 events found, the next priority is asked for 3, and
                // once the list holds 10 the loop stops.
                val list = store.d(database, transportContext, limit)
                for (priority in p1.d_2.values()) {
                    if (priority != transportContext.c) {
                        val remaining = storeConfig.b - list.size
                        if (remaining <= 0) {
                            break
                        }
                        list.addAll(store.d(database, transportContext.b(priority), remaining))
                    }
                }
                val metadataByEvent = HashMap<Long, MutableSet<z1.g_2>>()
                // Builds the id filter with commas only between ids, so the ids 4, 9 give event_id
                // IN (4,9).
                val builder = StringBuilder("event_id IN (")
                for (i in 0 until list.size) {
                    builder.append(list[i].a)
                    if (i < list.size - 1) {
                        builder.append(',')
                    }
                }
                val cursor = database.query(
                    "event_metadata",
                    arrayOf("event_id", "name", "value"),
                    builder.append(')').toString(),
                    null,
                    null,
                    null,
                    null,
                )
                try {
                    while (cursor.moveToNext()) {
                        val eventId = cursor.getLong(0)
                        // Metadata rows are grouped per event id, and a set is created the first
                        // time an id appears.
                        var set = metadataByEvent[eventId]
                        if (set == null) {
                            set = HashSet()
                            metadataByEvent[eventId] = set
                        }
                        set.add(z1.g_2(cursor.getString(1), cursor.getString(2)))
                    }
                } finally {
                    cursor.close()
                }
                // A list iterator lets each event be replaced in place. Events with no metadata
                // rows are skipped and keep their original object.
                val iterator = list.listIterator()
                while (iterator.hasNext()) {
                    val event = iterator.next()
                    if (!metadataByEvent.containsKey(event.a)) {
                        continue
                    }
                    // Every metadata name and value pair for the event is added to the builder
                    // from event.c, and the event is rebuilt with its old id and event.b.
                    val eventBuilder = event.c.c()
                    val eventId = event.a
                    for (metadata in metadataByEvent[eventId]!!) {
                        eventBuilder.a(metadata.a, metadata.b)
                    }
                    iterator.set(z1.b_2(eventId, event.b, eventBuilder.b()))
                }
                return list
            }
        }
    }

    /**
     * Type 10 deletes events by id from the store held in receiver.c. Any other type records
     * invalid-payload counts through receiver.i. Both return null.
     */
    override fun execute(): Any? {
        when (type) {
            10 -> {
                val store = (receiver as y1.i_2).c
                val ids = argument as Iterable<*>
                // An empty id collection skips the delete completely, so no statement runs.
                if (ids.iterator().hasNext()) {
                    val statement = "DELETE FROM events WHERE _id in " + z1.h_2.g(ids)
                    store.a().compileStatement(statement).execute()
                }
                return null
            }
            else -> {
                val uploader = receiver as y1.i_2
                // Each map entry supplies a name as its key and an Int count as its value, which
                // are passed to uploader.i.e with the INVALID_PAYLOD reason.
                for (entry in (argument as HashMap<*, *>).entries) {
                    uploader.i.e((entry.value as Int).toLong(), v1.c_2.INVALID_PAYLOD, entry.key as String)
                }
                return null
            }
        }
    }

    /**
     * Type 8 passes the task, the plugin and the MethodChannel.Result to
     * FlutterFirebaseMessagingPlugin.q. Every other type passes the service, the Intent and the
     * task to EnhancedIntentService.b.
     */
    override fun onComplete(task: Task<Any?>) {
        when (type) {
            8 -> {
                FlutterFirebaseMessagingPlugin.q(
                    receiver as FlutterFirebaseMessagingPlugin,
                    argument as MethodChannel.Result,
                    task,
                )
                return
            }
            else -> {
                EnhancedIntentService.b(receiver as EnhancedIntentService, argument as Intent, task)
                return
            }
        }
    }

    /**
     * Type 1 runs the VPN check, types 2 to 6 run the helper checks above, and every other type
     * runs the signature and package check.
     */
    override fun run(): CheckResult {
        when (type) {
            1 -> {
                val check: ThreatDetector = receiver as VpnCheck
                // The typed getSystemService returns null when the service is unavailable, and the
                // check then passes.
                val connectivityManager = (argument as Context).getSystemService(ConnectivityManager::class.java)
                var detected = false
                if (connectivityManager != null) {
                    // With no active network there is nothing to inspect, so no VPN is reported.
                    val activeNetwork = connectivityManager.activeNetwork
                    if (activeNetwork != null) {
                        try {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                            // Only the active network is examined; a VPN on any other network is
                            // not seen.
                            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                val charset = StandardCharsets.UTF_8
                                val bs = byteArrayOf()
                                VpnCheck.decode(bs, byteArrayOf())
                                val key = String(bs, charset).intern()
                                val bs1 = byteArrayOf()
                                VpnCheck.decode(bs1, byteArrayOf())
                                check.report(key, String(bs1, charset).intern())
                                detected = true
                            }
                        } catch (e: Exception) {
                            val charset = StandardCharsets.UTF_8
                            val bs = byteArrayOf()
                            VpnCheck.decode(bs, byteArrayOf())
                            String(bs, charset).intern()
                            val bs1 = byteArrayOf()
                            VpnCheck.decode(bs1, byteArrayOf())
                            String(bs1, charset).intern()
                            e.toString()
                        }
                    }
                }
                return CheckResult(!detected, true, true)
            }
            2 -> return checkDebugger()
            3 -> return checkSettingFlag()
            4 -> return checkSettingToggle()
            5 -> return checkHooks()
            6 -> return checkSource()
            else -> {
                val context = argument as Context
                val check = receiver as SignatureCheck
                val charset = StandardCharsets.UTF_8
                val flags = check.flags
                // SIGNATURE_STATE is cleared at the start of every run.
                flags.set(ThreatFlag.SIGNATURE_STATE, false)
                var signatures: Array<Signature>
                try {
                    val packageName = context.packageName
                    val packageManager = context.packageManager
                    @Suppress("DEPRECATION")
                    val packageInfo: PackageInfo? = if (packageManager != null && packageName != null) {
                        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    } else {
                        null
                    }
                    signatures = if (packageInfo != null) {
                        // A null signatures array is treated the same as an empty one.
                        packageInfo.signatures ?: arrayOf()
                    } else {
                        arrayOf()
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    signatures = arrayOf()
                }
                val config = check.config
                // tampered starts true, and only one path clears it: exactly one signature whose
                // hash appears in config.signingHashes. Zero or several signatures are reported
                // and stay tampered.
                var tampered = true
                if (signatures.isEmpty()) {
                    val bs = byteArrayOf()
                    SignatureCheck.decode(bs, byteArrayOf())
                    val key = String(bs, charset).intern()
                    val bs1 = byteArrayOf()
                    SignatureCheck.decode(bs1, byteArrayOf())
                    val detail = String(bs1, charset).intern()
                    check.report(key, detail)
                } else if (signatures.size == 1) {
                    val signature = signatures[0]
                    var matched = false
                    try {
                        // A SignatureHashException is reported with its message, or a decoded
                        // fallback when the message is null, and matched stays false.
                        val signatureHash = SignatureCheck.hashSignature(signature)
                        for (expected in config.signingHashes) {
                            if (expected == signatureHash) {
                                matched = true
                                break
                            }
                        }
                    } catch (e: SignatureHashException) {
                        val bs = byteArrayOf()
                        SignatureCheck.decode(bs, byteArrayOf())
                        val key = String(bs, charset).intern()
                        val message = e.message ?: run {
                            val bs1 = byteArrayOf()
                            SignatureCheck.decode(bs1, byteArrayOf())
                            String(bs1, charset).intern()
                        }
                        check.report(key, message)
                    }
                    if (matched) {
                        tampered = false
                    } else {
                        // On a mismatch, the actual hash and certificate are reported; a failure
                        // while reporting them is itself reported.
                        try {
                            val bs = byteArrayOf()
                            SignatureCheck.decode(bs, byteArrayOf())
                            check.report(String(bs, charset).intern(), SignatureCheck.hashSignature(signatures[0]))
                            val bs1 = byteArrayOf()
                            SignatureCheck.decode(bs1, byteArrayOf())
                            check.reportCertificate(String(bs1, charset).intern(), SignatureCheck.toCertificate(signatures[0]))
                        } catch (e: Exception) {
                            val bs = byteArrayOf()
                            SignatureCheck.decode(bs, byteArrayOf())
                            val key = String(bs, charset).intern()
                            val message = e.message ?: run {
                                val bs1 = byteArrayOf()
                                SignatureCheck.decode(bs1, byteArrayOf())
                                String(bs1, charset).intern()
                            }
                            check.report(key, message)
                        }
                    }
                } else {
                    val bs = byteArrayOf()
                    SignatureCheck.decode(bs, byteArrayOf())
                    val key = String(bs, charset).intern()
                    val bs1 = byteArrayOf()
                    SignatureCheck.decode(bs1, byteArrayOf())
                    val detail = String(bs1, charset).intern()
                    check.report(key, detail)
                }
                // SIGNATURE_CHECK stores the tampered state, so true here means the signature did
                // not match.
                flags.set(ThreatFlag.SIGNATURE_CHECK, tampered)
                val packageName = context.packageName
                val packageNames = config.packageNames
                val count = packageNames.size
                var index = 0
                var unknownPackage = false
                // A linear search for the app's package name in config.packageNames. Reaching the
                // end reports the name as unknown, which happens at once when the list is empty.
                while (true) {
                    if (index >= count) {
                        val bs = byteArrayOf()
                        SignatureCheck.decode(bs, byteArrayOf())
                        check.report(String(bs, charset).intern(), context.packageName)
                        unknownPackage = true
                        break
                    }
                    if (packageNames[index] == packageName) {
                        unknownPackage = false
                        break
                    }
                    index++
                }
                val packageOrSignature = unknownPackage or tampered
                val random = Random.Default
                val key = random.nextBytes(1).first()
                val key2 = random.nextBytes(1).first()
                // The allowed package names are encoded with a random pair and sent to natives.h.
                // A non-null mismatch from checkNativeResult is reported and fails the second
                // field.
                val natives = Natives.a
                val nativeResult = natives.h(
                    context,
                    ThreatDetector.encode(config.packageNames, key, key2),
                    key,
                    key2,
                )
                val bs1 = byteArrayOf()
                SignatureCheck.decode(bs1, byteArrayOf())
                val mismatch: String? = check.checkNativeResult(nativeResult, key, key2, String(bs1, charset).intern())
                val nativeMismatch: Boolean
                if (mismatch != null) {
                    val bs2 = byteArrayOf()
                    SignatureCheck.decode(bs2, byteArrayOf())
                    check.report(String(bs2, charset).intern(), mismatch)
                    nativeMismatch = true
                } else {
                    nativeMismatch = false
                }
                // key3 is a var because it is later reused as the checksum accumulator.
                var key3 = random.nextBytes(1).first()
                val key4 = random.nextBytes(1).first()
                val certificateData = natives.j(
                    context,
                    ThreatDetector.encode(config.signingHashes, key3, key4),
                    key3,
                    key4,
                )
                val bs3 = byteArrayOf()
                SignatureCheck.decode(bs3, byteArrayOf())
                val checkName = String(bs3, charset).intern()
                var decoded: ByteArray?
                if (certificateData == null) {
                    check.reportError(checkName, "nativeApiNullDetected")
                    decoded = null
                } else {
                    // Every byte returned by natives.j is XORed with key4 before it is checked.
                    val bytes = ArrayList<Byte>(certificateData.size)
                    for (value in certificateData) {
                        bytes.add((value.toInt() xor key4.toInt()).toByte())
                    }
                    // The last byte is a checksum over the rest.
                    val payload = bytes.dropLast(1).toByteArray()
                    decoded = payload
                    val checksum = bytes.last()
                    // The checksum XORs key3 with every payload byte and must equal the last
                    // decoded byte. With key3 0x10 and payload 0x01, 0x02, the result is 0x13. A
                    // one-byte response has an empty payload, so its last byte must equal key3
                    // unchanged.
                    if (certificateData.size != 1) {
                        for (part in payload) {
                            key3 = (key3.toInt() xor part.toInt()).toByte()
                        }
                    }
                    // The tests run in order: checksum first, then the hook, error and empty
                    // sentinel arrays. The first three are reported through reportError, while
                    // emptyResult only discards the payload.
                    if (checksum != key3) {
                        check.reportError(checkName, "nativeApiExternHookDetected")
                        decoded = null
                    } else if (Arrays.equals(payload, check.hookResult)) {
                        check.reportError(checkName, "nativeApiHookDetected")
                        decoded = null
                    } else if (Arrays.equals(payload, check.errorResult)) {
                        check.reportError(checkName, "nativeApiErrorDetected")
                        decoded = null
                    } else if (Arrays.equals(payload, check.emptyResult)) {
                        decoded = null
                    }
                }
                val certificateBytes: ByteArray? = decoded
                var certificateInfo: Pair<String?, X509Certificate?>? = null
                if (certificateBytes != null) {
                    val encoded: String? = try {
                        // The payload is hashed with SHA-256 and encoded with Base64 NO_WRAP, so
                        // the text has no line breaks.
                        val digest = MessageDigest.getInstance("SHA-256").digest(certificateBytes)
                        Base64.encodeToString(digest, Base64.NO_WRAP)
                    } catch (e: Exception) {
                        null
                    }
                    if (encoded != null) {
                        // If the certificate cannot be parsed, the hash is still kept and the
                        // certificate is left null.
                        certificateInfo = try {
                            val certificate = ByteArrayInputStream(certificateBytes).use { stream ->
                                CertificateFactory.getInstance("").generateCertificate(stream) as X509Certificate
                            }
                            Pair(encoded, certificate)
                        } catch (e: Exception) {
                            Pair(encoded, null)
                        }
                    }
                }
                val certificateReported: Boolean
                // Whenever a payload got through the sentinel tests and was hashed, its hash and
                // certificate are reported and certificateReported becomes true. That alone fails
                // the second field.
                if (certificateInfo != null) {
                    val hash = certificateInfo.first
                    if (hash != null) {
                        val bs5 = byteArrayOf()
                        SignatureCheck.decode(bs5, byteArrayOf())
                        check.report(String(bs5, charset).intern(), hash)
                    }
                    val certificate = certificateInfo.second
                    if (certificate != null) {
                        val bs5 = byteArrayOf()
                        SignatureCheck.decode(bs5, byteArrayOf())
                        check.reportCertificate(String(bs5, charset).intern(), certificate)
                    }
                    certificateReported = true
                } else {
                    certificateReported = false
                }
                val nativeOrCertificate = nativeMismatch or certificateReported
                // A NameNotFoundException from checkInstallation is reported through reportError
                // and counts as no detection.
                val installationDetected = try {
                    check.checkInstallation(context)
                } catch (e: PackageManager.NameNotFoundException) {
                    val bs5 = byteArrayOf()
                    SignatureCheck.decode(bs5, byteArrayOf())
                    val errorKey = String(bs5, charset).intern()
                    val message = e.message ?: run {
                        val bs6 = byteArrayOf()
                        SignatureCheck.decode(bs6, byteArrayOf())
                        String(bs6, charset).intern()
                    }
                    check.reportError(errorKey, message)
                    false
                }
                // The first field covers package name and signature, the second covers the native
                // package check and the returned certificate, and the third covers the
                // installation check.
                return CheckResult(!packageOrSignature, !nativeOrCertificate, !installationDetected)
            }
        }
    }

    /**
     * Type 14 passes the task and a Date to ConfigFetchHandler.c, and type 15 passes the task and
     * a HashMap to ConfigFetchHandler.d. Every other type passes the captured task and the
     * incoming task to ConfigRealtimeHttpClient.a.
     */
    override fun then(task: Task<Any?>): Any? {
        when (type) {
            14 -> return ConfigFetchHandler.c(receiver as ConfigFetchHandler, argument as Date, task)
            15 -> return ConfigFetchHandler.d(receiver as ConfigFetchHandler, argument as HashMap<*, *>, task)
            else -> return ConfigRealtimeHttpClient.a(receiver as ConfigRealtimeHttpClient, argument as Task<*>, task)
        }
    }
}
