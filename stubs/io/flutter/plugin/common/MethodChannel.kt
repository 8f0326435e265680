// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.MethodChannel): the Flutter
// engine is a host program that can't run here. Calls travel through the in-memory BinaryMessenger.
package io.flutter.plugin.common

import android.util.Log

/**
 * Unlike Flutter's channel, this one takes no codec or task queue; values always follow the
 * standard codec's rules.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /** A handler that throws answers the call with error("error", message, null), as the real one. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                BinaryMessenger.MessageHandler { call, reply ->
                    try {
                        it.onMethodCall(call, reply)
                    } catch (e: RuntimeException) {
                        Log.e("MethodChannel#$name", "Failed to handle method call", e)
                        reply.error("error", e.message, null)
                    }
                }
            },
        )
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.sendToDart(name, MethodCall(method, StandardMessageCodec.normalize(arguments)), callback)
    }
}
