/*
 * Runs jobs 10 to 13 of IntegrityTask against an in-memory SQLite database. Rows go straight into
 * the events and event_metadata tables, the jobs run through execute() or apply(db), and the
 * outcome is read back with raw queries on events and log_event_dropped.
 */
package app.integrity

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p1.d_2
import s1.k_2

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * SQLiteDatabase.create(null) opens a database held in memory; each test instance gets its
     * own, and it is closed after each test.
     */
    private val db = SQLiteDatabase.create(null)
    private val store = z1.h_2(db, z1.h_2.Config(3))
    private val uploader = y1.i_2(store)

    @After
    fun closeDatabase() = db.close()

    private fun insert(priority: d_2, attempts: Int, transportName: String = "log", backend: String = "cct"): Long {
        val values = ContentValues()
        values.put("backend_name", backend)
        values.put("priority", priority.ordinal)
        values.put("transport_name", transportName)
        values.put("payload", "payload")
        values.put("num_attempts", attempts)
        return db.insertOrThrow("events", null, values)
    }

    private fun metadata(eventId: Long, name: String, value: String) {
        db.execSQL("INSERT INTO event_metadata VALUES (?, ?, ?)", arrayOf<Any>(eventId, name, value))
    }

    private fun ids() = db.rawQuery("SELECT _id FROM events ORDER BY _id", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList()
    }

    /**
     * Rows come sorted by log_source, the first column, and each stored reason number is turned
     * back into its v1.c_2 constant by ordinal.
     */
    private fun dropped() = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY 1", null).use { c ->
        generateSequence { if (c.moveToNext()) "${c.getString(0)} ${v1.c_2.values()[c.getInt(1)]} ${c.getLong(2)}" else null }.toList()
    }

    @Test
    fun sentEventsAreDeleted() {
        val first = insert(d_2.DEFAULT, 0)
        val second = insert(d_2.DEFAULT, 0)
        val third = insert(d_2.HIGHEST, 0)
        IntegrityTask(10, uploader, listOf<Long>()).execute()
        assertEquals(listOf(first, second, third), ids())
        // The empty list above deleted nothing; deleting the first and third ids leaves only the
        // second.
        IntegrityTask(10, uploader, listOf(first, third)).execute()
        assertEquals(listOf(second), ids())
    }

    @Test
    fun invalidEventsAreCountedPerLogSource() {
        IntegrityTask(11, uploader, hashMapOf("a" to 2, "b" to 1)).execute()
        IntegrityTask(11, uploader, hashMapOf("a" to 3)).execute()
        // Counts for the same log source add up across calls, so a reaches 2 + 3 = 5.
        assertEquals(listOf("a INVALID_PAYLOD 5", "b INVALID_PAYLOD 1"), dropped())
    }

    @Test
    fun eventsPastSixteenAttemptsAreRecordedAndPurged() {
        val kept = insert(d_2.DEFAULT, 14)
        insert(d_2.DEFAULT, 15, "x")
        insert(d_2.HIGHEST, 20, "x")
        insert(d_2.DEFAULT, 15, "y")
        // After the +1 the attempts are 15, 16, 21 and 16. Only the row at 15 stays, and the
        // removed rows are counted under their transport_name: two for x and one for y.
        IntegrityTask(12, store, "UPDATE events SET num_attempts = num_attempts + 1").apply(db)
        assertEquals(listOf(kept), ids())
        assertEquals(listOf("x MAX_RETRIES_REACHED 2", "y MAX_RETRIES_REACHED 1"), dropped())
    }

    @Test
    fun pendingEventsLoadOwnPriorityFirstWithMetadata() {
        val low = insert(d_2.VERY_LOW, 0)
        val own = insert(d_2.HIGHEST, 0)
        insert(d_2.DEFAULT, 0, backend = "other")
        val default = insert(d_2.DEFAULT, 0)
        insert(d_2.VERY_LOW, 0)
        metadata(own, "k", "v")
        metadata(own, "k2", "v2")
        metadata(low, "k", "low")
        @Suppress("UNCHECKED_CAST")
        val events = IntegrityTask(13, store, k_2("cct", d_2.HIGHEST)).apply(db) as List<z1.b_2>
        assertEquals(listOf(own, default, low), events.map { it.a })
        assertEquals(listOf(d_2.HIGHEST, d_2.DEFAULT, d_2.VERY_LOW), events.map { it.b.c })
        assertEquals(
            listOf(mapOf("k" to "v", "k2" to "v2"), mapOf(), mapOf("k" to "low")),
            events.map { it.c.metadata },
        )
    }
}
