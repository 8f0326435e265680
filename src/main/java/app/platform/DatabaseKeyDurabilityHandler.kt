/*
 * On a "flush" call, commits an empty edit to each of three SharedPreferences files on a
 * single-thread executor shared by all instances. It then replies on the main thread with true
 * only if every commit returned true. A RuntimeException during the commits is sent as a
 * "key_not_durable" error instead. The handler receives calls only between startListening and
 * stopListening, and other method names get notImplemented.
 */
package app.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DatabaseKeyDurabilityHandler(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val channel =
        MethodChannel(
            messenger,
            "com.example.chatapp/database_key_durability",
        )

    fun startListening() {
        channel.setMethodCallHandler(this)
    }

    fun stopListening() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "flush" -> executor.execute { checkDurability(result) }
            else -> result.notImplemented()
        }
    }

    private fun checkDurability(result: MethodChannel.Result) {
        try {
            var durable = true
            for (name in listOf(
                "FlutterSecureKeyStorage",
                "FlutterSecureStorageConfiguration:FlutterSecureStorage",
                "FlutterSecureStorage",
            )) {
                // commit() is evaluated before && so a failure never skips later files: results
                // false, true, true still run all three commits and leave durable false.
                durable =
                    context
                        .getSharedPreferences(name, Context.MODE_PRIVATE)
                        .edit()
                        .commit() && durable
            }
            // Replies are posted to the main looper because the result is answered from the
            // executor thread, not the thread the call arrived on.
            mainHandler.post { sendDurabilityResult(result, durable) }
        } catch (_: RuntimeException) {
            mainHandler.post { sendDurabilityError(result) }
        }
    }

    private fun sendDurabilityResult(
        result: MethodChannel.Result,
        durable: Boolean,
    ) {
        result.success(durable)
    }

    private fun sendDurabilityError(result: MethodChannel.Result) {
        result.error("key_not_durable", null, null)
    }
}
