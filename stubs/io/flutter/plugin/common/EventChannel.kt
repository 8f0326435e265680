// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.EventChannel): the Flutter
// engine is a host program that can't run here. The Dart side's "listen"/"cancel" arrive through the
// in-memory BinaryMessenger (dartListen/dartCancel); events go to the Dart side's sink.
package io.flutter.plugin.common

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Unlike Flutter's channel, this one takes no codec: values always follow the standard codec's
 * rules.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingStreamRequestHandler(it) })
    }

    private inner class IncomingStreamRequestHandler(private val handler: StreamHandler) : BinaryMessenger.MessageHandler {
        private val activeSink = AtomicReference<EventSink?>(null)

        override fun onMessage(call: MethodCall, reply: MethodChannel.Result) {
            when (call.method) {
                "listen" -> onListen(call.arguments, reply)
                "cancel" -> onCancel(call.arguments, reply)
                else -> reply.notImplemented()
            }
        }

        private fun onListen(arguments: Any?, reply: MethodChannel.Result) {
            val eventSink = EventSinkImplementation()
            if (activeSink.getAndSet(eventSink) != null) {
                // Another listener was active: it is cancelled before the new one starts.
                try {
                    handler.onCancel(null)
                } catch (e: RuntimeException) {
                    Log.e("EventChannel#$name", "Failed to close existing event stream", e)
                }
            }
            try {
                handler.onListen(arguments, eventSink)
                reply.success(null)
            } catch (e: RuntimeException) {
                activeSink.set(null)
                Log.e("EventChannel#$name", "Failed to open event stream", e)
                reply.error("error", e.message, null)
            }
        }

        private fun onCancel(arguments: Any?, reply: MethodChannel.Result) {
            if (activeSink.getAndSet(null) == null) {
                reply.error("error", "No active stream to cancel", null)
                return
            }
            try {
                handler.onCancel(arguments)
                reply.success(null)
            } catch (e: RuntimeException) {
                Log.e("EventChannel#$name", "Failed to close event stream", e)
                reply.error("error", e.message, null)
            }
        }

        private inner class EventSinkImplementation : EventSink {
            private val hasEnded = AtomicBoolean(false)

            private fun live(): Boolean = !hasEnded.get() && activeSink.get() === this

            override fun success(event: Any?) {
                if (!live()) return
                val value = StandardMessageCodec.normalize(event)
                messenger.sendEventToDart(name) { it.success(value) }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (!live()) return
                val details = StandardMessageCodec.normalize(errorDetails)
                messenger.sendEventToDart(name) { it.error(errorCode, errorMessage, details) }
            }

            override fun endOfStream() {
                if (hasEnded.getAndSet(true) || activeSink.get() !== this) return
                messenger.sendEventToDart(name) { it.endOfStream() }
            }
        }
    }
}
