/* Stand-in for the realtime config client, which would talk to a config server. */
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException

class ConfigRealtimeHttpClient {
    companion object {
        /** Passes on [captured]'s result once [task] succeeded; a failed [task] fails the continuation. */
        @JvmStatic
        fun a(client: ConfigRealtimeHttpClient, captured: Task<*>, task: Task<*>): Any? {
            if (!task.isSuccessful) {
                throw task.exception ?: CancellationException()
            }
            return captured.result
        }
    }
}
