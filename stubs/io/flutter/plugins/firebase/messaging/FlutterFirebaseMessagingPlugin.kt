/* Stand-in for the Flutter messaging plugin: it answers a method call from the task that ran it. */
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel

class FlutterFirebaseMessagingPlugin {
    companion object {
        /** Answers [result] with the finished [task]'s result, or with its exception. */
        @JvmStatic
        fun q(plugin: FlutterFirebaseMessagingPlugin, result: MethodChannel.Result, task: Task<*>) {
            if (task.isSuccessful) {
                result.success(task.result)
            } else {
                result.error("firebase_messaging", task.exception?.message, null)
            }
        }
    }
}
