/* Stand-in for the event transport runtime's SQLite event store (renamed), over one database. */
package z1

import android.database.sqlite.SQLiteDatabase

class h_2(private val database: SQLiteDatabase, @JvmField val d: Config) {
    /** [b]: how many events a load takes at most. */
    class Config(@JvmField val b: Int)

    init {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, transport_name TEXT NOT NULL, payload TEXT NOT NULL, " +
                "num_attempts INTEGER NOT NULL DEFAULT 0)",
        )
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, " +
                "value TEXT NOT NULL)",
        )
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
    }

    fun a(): SQLiteDatabase = database

    /** The events of [context], oldest first, at most [limit]. */
    fun d(db: SQLiteDatabase, context: s1.k_2, limit: Int): MutableList<b_2> {
        val events = ArrayList<b_2>()
        db.rawQuery(
            "SELECT _id, transport_name, payload FROM events WHERE backend_name = ? AND priority = ? ORDER BY _id LIMIT ?",
            arrayOf(context.backendName, context.c.ordinal.toString(), limit.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(b_2(cursor.getLong(0), context, Event(cursor.getString(1), cursor.getString(2), emptyMap())))
            }
        }
        return events
    }

    /** Adds [count] to the events of [logSource] dropped for [reason]. */
    fun e(count: Long, reason: v1.c_2, logSource: String) {
        database.execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.ordinal, count),
        )
    }

    companion object {
        /** The SQL list of [ids]: (1,2,3). */
        @JvmStatic
        fun g(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
    }
}
