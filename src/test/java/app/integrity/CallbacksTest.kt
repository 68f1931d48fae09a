/*
 * Checks the IntegrityTask jobs that hang off a Google Play services Task: jobs 8 and 9 as
 * completion listeners, jobs 14 to 16 as continuations, and job 17 called directly to parse a key.
 * Each test finishes a TaskCompletionSource and then drains the main looper, because listeners and
 * continuations added without an executor run there. Recorded answers, service state and
 * continuation results are read only after idle().
 */
package app.integrity

import android.content.Intent
import android.os.Looper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.EnhancedIntentService
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    /**
     * JUnit builds a new CallbacksTest for each test method, so every test gets an unfinished
     * source of its own.
     */
    private val source = TaskCompletionSource<Any?>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private class Answers : MethodChannel.Result {
        val answers = ArrayList<String>()

        override fun success(result: Any?) {
            answers.add("success $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Only the message is kept, so the failed task below shows up as its exception's text,
            // "no token".
            answers.add("error $errorMessage")
        }
    }

    @Test
    fun messagingPluginAnswersFromTheTask() {
        val answers = Answers()
        source.task.addOnCompleteListener(IntegrityTask(8, FlutterFirebaseMessagingPlugin(), answers))
        source.setResult("token")
        val failed = TaskCompletionSource<Any?>()
        failed.task.addOnCompleteListener(IntegrityTask(8, FlutterFirebaseMessagingPlugin(), answers))
        failed.setException(IllegalStateException("no token"))
        // Both tasks are done by now, but their listeners have only been posted; draining runs
        // them in the order the tasks finished, which puts success before error.
        idle()
        assertEquals(listOf("success token", "error no token"), answers.answers)
    }

    @Test
    fun intentServiceStopsWhenItsLastIntentIsDone() {
        val service = Robolectric.buildService(EnhancedIntentService::class.java).create().get()
        val intent = Intent("message")
        // Start id 1 leaves one intent in progress, which job 9 is expected to finish when the
        // task completes.
        service.onStartCommand(intent, 0, 1)
        source.task.addOnCompleteListener(IntegrityTask(9, service, intent))
        source.setResult(null)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun fetchHandlerKeepsFetchTimeAndHeaders() {
        val handler = ConfigFetchHandler()
        val fetchTime = Date(1_700_000_000_000)
        val headers = hashMapOf("X-Custom" to "1")
        val fetched = source.task.continueWith(IntegrityTask(14, handler, fetchTime))
        source.task.continueWith(IntegrityTask(15, handler, headers))
        source.setResult("fetched")
        idle()
        assertEquals(fetchTime, handler.lastFetchTime)
        assertEquals(headers, handler.customHeaders)
        // The continuation's result is the task it was handed, not that task's "fetched" result.
        assertEquals(source.task, fetched.result)
    }

    @Test
    fun realtimeClientPassesOnTheCapturedResult() {
        val client = ConfigRealtimeHttpClient()
        val continued = source.task.continueWith(IntegrityTask(16, client, Tasks.forResult("stream")))
        source.setResult(null)
        idle()
        // The captured forResult task decides the outcome; the source's null result is not passed
        // on.
        assertEquals("stream", continued.result)
    }

    @Test
    fun keyIsParsedWithTheSuppliedAccess() {
        val parser = ParsingFunction { value, access -> "$value parsed with $access" }
        // The parser joins both of its inputs, so the text shows that the key source's value came
        // first and the supplier's value second.
        assertEquals("key parsed with access", IntegrityTask(17, parser, AccessSupplier { "access" }).parse { "key" })
    }
}
