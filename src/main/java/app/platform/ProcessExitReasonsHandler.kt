/*
 * Serves two method-channel calls off the main thread. recentExitReasons returns this app's recent
 * process exit records newer than a timestamp, and currentProcessFingerprint returns a map built
 * from the pid, process start time and boot count. Both run on a single-thread executor shared by
 * all instances, and each reply, whether success or the error "unavailable", is posted back to the
 * main looper. Calls are received only between startListening and stopListening, and any other
 * method name gets notImplemented.
 */
package app.platform

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProcessExitReasonsHandler(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    private val context = context.applicationContext
    private val channel =
        MethodChannel(
            messenger,
            "com.example.chatapp/process_exit_reasons",
        )
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startListening() {
        channel.setMethodCallHandler(this)
    }

    fun stopListening() {
        channel.setMethodCallHandler(null)
    }

    private fun getExitReasons(since: Long): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val activityManager =
            context.getSystemService(ActivityManager::class.java) ?: return emptyList()

        val packageName = context.packageName
        // Fetches at most 5 records for all pids (pid 0), then keeps only the main process with
        // timestamps strictly after since, so fewer than 5 may return; since = 0 keeps every
        // fetched record of the main process.
        val records =
            activityManager
                .getHistoricalProcessExitReasons(packageName, 0, 5)
                .filter { it.processName == packageName && it.timestamp > since }

        // Each record becomes a plain map of numbers so it can cross the channel; pssKb is the
        // record's PSS in kilobytes.
        return records.map { info ->
            mapOf(
                "reason" to info.reason,
                "importance" to info.importance,
                "status" to info.status,
                "timestampMs" to info.timestamp,
                "pssKb" to info.pss,
                "pid" to info.pid,
            )
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method == "currentProcessFingerprint") {
            executor.execute { queryFingerprint(result) }
            return
        }
        if (call.method != "recentExitReasons") {
            result.notImplemented()
            return
        }

        // Below API 30 the reply is sent at once with supported=false and no records key, skipping
        // the executor entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            result.success(mapOf("supported" to false))
            return
        }

        // Read as Number because the codec may deliver either an Int or a Long; an absent argument
        // gives 0.
        val sinceMs = call.argument<Number>("sinceMs")?.toLong() ?: 0L
        executor.execute { queryExitReasons(sinceMs, result) }
    }

    /**
     * Milliseconds of elapsed realtime at which this process started, not wall-clock time.
     */
    private fun queryCreationTimeMs(): Long = Process.getStartElapsedRealtime()

    /**
     * Computed on the background executor and posted back to the main thread.
     */
    private fun queryFingerprint(result: MethodChannel.Result) {
        val fp =
            try {
                // Settings.Global.getInt without a default throws when BOOT_COUNT is unset; that
                // and any other exception here becomes an "unavailable" error.
                ProcessFingerprint.fingerprint(
                    pid = Process.myPid(),
                    processStartMs = queryCreationTimeMs(),
                    bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT),
                )
            } catch (_: Exception) {
                // The return stops the success post, so only one reply reaches result.
                mainHandler.post { sendFingerprintError(result) }
                return
            }
        mainHandler.post { sendFingerprintResult(result, fp) }
    }

    private fun sendFingerprintError(result: MethodChannel.Result) {
        result.error("unavailable", null, null)
    }

    private fun sendFingerprintResult(
        result: MethodChannel.Result,
        fp: Map<String, Any?>,
    ) {
        result.success(fp)
    }

    /**
     * Runs on the background executor; results are posted back to the main thread.
     */
    private fun queryExitReasons(
        since: Long,
        result: MethodChannel.Result,
    ) {
        val response: Map<String, Any?> =
            try {
                // getExitReasons runs inside the try so any exception it throws is sent as
                // "unavailable" instead of escaping on the executor thread.
                mapOf("supported" to true, "records" to getExitReasons(since))
            } catch (_: Exception) {
                mainHandler.post { sendExitReasonsError(result) }
                return
            }
        mainHandler.post { sendExitReasonsResult(result, response) }
    }

    private fun sendExitReasonsError(result: MethodChannel.Result) {
        result.error("unavailable", null, null)
    }

    private fun sendExitReasonsResult(
        result: MethodChannel.Result,
        response: Map<String, Any?>,
    ) {
        result.success(response)
    }
}
