/* Stand-in for the remote config fetch handler, which would talk to a config server: it keeps what its continuations are given. */
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task
import java.util.Date

class ConfigFetchHandler {
    var lastFetchTime: Date? = null
        private set
    var customHeaders: Map<*, *> = emptyMap<String, String>()
        private set

    companion object {
        /** A fetch finished: [fetchTime] is the last fetch time if it succeeded. */
        @JvmStatic
        fun c(handler: ConfigFetchHandler, fetchTime: Date, task: Task<*>): Task<*> {
            if (task.isSuccessful) {
                handler.lastFetchTime = fetchTime
            }
            return task
        }

        /** The next fetch sends [headers]. */
        @JvmStatic
        fun d(handler: ConfigFetchHandler, headers: Map<*, *>, task: Task<*>): Task<*> {
            handler.customHeaders = headers
            return task
        }
    }
}
