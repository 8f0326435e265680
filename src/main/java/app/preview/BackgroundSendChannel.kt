/*
 * Exposes a Flutter method channel whose "schedule" call enqueues the background send worker
 * through WorkManager and reports the outcome to Dart. The handler is registered in init and
 * removed by dispose. Enqueuing runs on one background thread shared by all instances, and both
 * success and error replies are posted to the main looper.
 */
package app.preview

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.jalvinex.unboundchat.hermes.HermesBackgroundSendWorker
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BackgroundSendChannel(
    context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "com.example.unboundchat/hermes_background_send")
    private val mainHandler = Handler(Looper.getMainLooper())

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    private fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "schedule" -> executor.execute {
                try {
                    val request = OneTimeWorkRequestBuilder<HermesBackgroundSendWorker>()
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build(),
                        )
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                        .build()
                    // The unique name with APPEND_OR_REPLACE chains the new request after pending
                    // work of that name; result.get() blocks this thread until the enqueue
                    // completes, so success is sent only after that.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                            "hermes_durable_outbound",
                            ExistingWorkPolicy.APPEND_OR_REPLACE,
                            request,
                        )
                        .result
                        .get()
                    mainHandler.post { result.success(null) }
                } catch (_: Exception) {
                    // A failed enqueue is counted before the error reply is sent.
                    WakeCounter.countPreview(context, "outbox_schedule_failed")
                    mainHandler.post {
                        result.error("hermes_background_send_failed", null, null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }

    init {
        channel.setMethodCallHandler { call, result -> onMethodCall(context, call, result) }
    }
}
