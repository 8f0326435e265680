// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger): the Flutter
// engine is a host program that can't run here, so no Dart code runs. This messenger is in memory
// and its dart* members let a test or the start play the Dart side:
//   dartCall(channel, method, args[, result])  Dart -> the app's handler, synchronously on the
//                                               calling thread (notImplemented when none is set)
//   setDartHandler(channel, handler)            answers the app's invokeMethod on that channel, on
//                                               the main thread (notImplemented when none is set)
//   dartListen / dartCancel                     listen to / cancel the app's EventChannel
//   registeredChannels()                        channels with an app-side method or stream handler
//   dartRestart()                               a hot restart: Dart-side handlers go, the engine's
//                                               onPreEngineRestart listeners fire
// Values crossing it become what the standard codec delivers (StandardMessageCodec.normalize).
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

open class BinaryMessenger {
    /** The app-side receiver of one channel's messages, installed by MethodChannel or EventChannel. */
    fun interface MessageHandler {
        fun onMessage(call: MethodCall, reply: MethodChannel.Result)
    }

    private val appHandlers = ConcurrentHashMap<String, MessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartSinks = ConcurrentHashMap<String, EventChannel.EventSink>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** False once the engine is destroyed: nothing crosses any more. */
    @Volatile internal var attached = true

    @Volatile internal var restartHook: (() -> Unit)? = null

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) appHandlers.remove(channel) else appHandlers[channel] = handler
    }

    // ---- Dart side ----

    fun dartCall(channel: String, method: String, args: Any?, result: MethodChannel.Result) {
        val call = MethodCall(method, StandardMessageCodec.normalize(args))
        if (!attached) return
        val reply = OnceReply(result, toApp = false)
        val handler = appHandlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMessage(call, reply)
        } catch (e: Exception) {
            // When the handler throws, Flutter's messenger still sends an empty reply, but here
            // the reply is left unanswered.
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e)
        }
    }

    fun dartCall(channel: String, method: String, args: Any?): DartReply = DartReply().also { dartCall(channel, method, args, it) }

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    fun dartListen(channel: String, args: Any?, sink: EventChannel.EventSink): DartReply {
        dartSinks[channel] = sink
        return dartCall(channel, "listen", args)
    }

    fun dartCancel(channel: String, args: Any?): DartReply {
        dartSinks.remove(channel)
        return dartCall(channel, "cancel", args)
    }

    fun registeredChannels(): Set<String> = appHandlers.keys.toSet()

    fun dartRestart() {
        dartHandlers.clear()
        dartSinks.clear()
        restartHook?.invoke()
    }

    // ---- app -> Dart ----

    internal fun sendToDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        onMain {
            if (!attached) return@onMain
            val reply = OnceReply(callback, toApp = true)
            val handler = dartHandlers[channel] ?: return@onMain reply.notImplemented()
            handler.onMethodCall(call, reply)
        }
    }

    internal fun sendEventToDart(channel: String, deliver: (EventChannel.EventSink) -> Unit) {
        onMain { if (attached) dartSinks[channel]?.let(deliver) }
    }

    /**
     * Flutter's engine throws when a message is sent to Dart off the main thread; this stub posts
     * the send to the main thread instead.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Answers once, as the real reply does; replies going to the app arrive on the main thread. */
    private inner class OnceReply(private val target: MethodChannel.Result?, private val toApp: Boolean) : MethodChannel.Result {
        private val done = AtomicBoolean(false)

        override fun success(result: Any?) {
            val value = StandardMessageCodec.normalize(result)
            submit { it.success(value) }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            val details = StandardMessageCodec.normalize(errorDetails)
            submit { it.error(errorCode, errorMessage, details) }
        }

        override fun notImplemented() {
            submit { it.notImplemented() }
        }

        private fun submit(action: (MethodChannel.Result) -> Unit) {
            check(!done.getAndSet(true)) { "Reply already submitted" }
            val target = target ?: return
            if (toApp) onMain { action(target) } else action(target)
        }
    }
}
