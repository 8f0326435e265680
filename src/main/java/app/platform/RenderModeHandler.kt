package app.platform

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.RenderMode
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Handles the Flutter render mode on the `com.example.chatapp/render_mode`
 * method channel.
 *
 * The channel has two separate operations:
 *
 * - **Stored preference:** `setMode` and `getMode` update or read the stored
 *   `texture`/`surface` preference. `setMode` writes on a single-thread
 *   executor with `SharedPreferences.commit`; the reply is posted back to the
 *   main thread. `getMode` reads synchronously from the preference map.
 * - **Active mode:** `getActiveMode` reports the mode set via [applyMode].
 *   If no active mode has been applied yet, the reply is deferred until
 *   [applyMode] is called.
 *
 * Only `texture` and `surface` are valid render modes; other `setMode` values
 * are rejected before persistence.
 */
class RenderModeHandler(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    companion object {
        /**
         * This executor is shared by all instances, so writes from setMode are serialized in call
         * order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "render_mode_prefs",
            Context.MODE_PRIVATE,
        )
    private val channel =
        MethodChannel(
            messenger,
            "com.example.chatapp/render_mode",
        )
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These callers are waiting for the first applyMode call. Each one is answered exactly once,
     * by applyMode or by dispose.
     */
    private val pendingResults = mutableListOf<MethodChannel.Result>()
    private var mode: RenderMode? = null

    fun startListening() {
        channel.setMethodCallHandler(this)
    }

    /**
     * Tears down the render-mode method channel.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        // Fail any pending getActiveMode callers.
        for (pending in pendingResults) {
            pending.error("host_unavailable", null, null)
        }
        // The list is cleared so that a later dispose or applyMode cannot reply to the same Result
        // a second time.
        pendingResults.clear()
    }

    fun applyMode(renderMode: RenderMode) {
        // mode is set before replying, so a getActiveMode call made during a reply is answered
        // immediately rather than queued.
        mode = renderMode
        // Snapshot + clear before replying, so re-entrant appends see an empty list.
        val responders = pendingResults.toList()
        pendingResults.clear()
        for (pending in responders) {
            pending.success(renderMode.name)
        }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "setMode" -> {
                val modeName = call.arguments as? String
                // Non-string arguments arrive as null here and are rejected too.
                if (modeName != "texture" && modeName != "surface") {
                    result.error("invalid_render_mode", null, null)
                    return
                }
                executor.execute { saveMode(modeName, result) }
            }
            "getMode" -> {
                // Reading through all plus as? turns a non-string stored value into null.
                // getString would throw on such a value.
                val saved = prefs.all["mode"] as? String
                result.success(RenderModeParser.parse(saved).name)
            }
            "getActiveMode" -> {
                val current = mode
                if (current == null) {
                    // This call is parked until applyMode or dispose; there is no timeout.
                    pendingResults.add(result)
                } else {
                    result.success(current.name)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun saveMode(
        modeName: String,
        result: MethodChannel.Result,
    ) {
        try {
            // commit() returns false when the write fails, and that is reported as
            // render_mode_write_failed.
            val saved = prefs.edit().putString("mode", modeName).commit()
            mainHandler.post { sendSaveResult(saved, result) }
        } catch (_: RuntimeException) {
            mainHandler.post { sendSaveError(result) }
        }
    }

    private fun sendSaveResult(
        saved: Boolean,
        result: MethodChannel.Result,
    ) {
        if (saved) {
            result.success(null)
        } else {
            result.error("render_mode_write_failed", null, null)
        }
    }

    private fun sendSaveError(result: MethodChannel.Result) {
        result.error("render_mode_write_failed", null, null)
    }
}
