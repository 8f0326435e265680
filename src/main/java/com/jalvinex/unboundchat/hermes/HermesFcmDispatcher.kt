/*
 * Turns incoming intents into preview signals, hands them to SignalPersister with a lazily created
 * queue backed by shared preferences, and passes the resulting events to an in-process listener
 * and to FcmChannelHandler. handleIntent flattens the intent extras to strings and tries
 * HermesE2eWake first, then SignalParser. Events reach dispatch only through emit, which moves
 * them onto the main thread. createBridge attaches the Flutter messenger and returns a
 * PreviewChannelHandler bound to the method and event channels. setListener, dispatch and
 * signalStore all lock on this object, so swapping the listener, dispatching and creating the
 * store never overlap.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import app.preview.FcmChannelHandler
import app.preview.PreviewChannelHandler
import app.preview.SignalParser
import app.preview.SignalPersister
import app.preview.SignalQueue
import app.preview.SignalQueueStore
import app.preview.WakeCounter

internal object HermesFcmDispatcher {
    /**
     * Stays null until the first signalStore call, then holds the single queue that every later
     * call returns.
     */
    private var signalStore: SignalQueue? = null

    private var listener: ((Map<String, Any?>) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun setListener(next: ((Map<String, Any?>) -> Unit)?) {
        listener = next
    }

    /**
     * The listener runs before FcmChannelHandler, and both run under the object lock, so a
     * setListener call waits for any dispatch already in progress.
     */
    @Synchronized
    fun dispatch(event: Map<String, Any?>) {
        listener?.invoke(event)
        FcmChannelHandler.handleEvent(event)
    }

    fun handleIntent(
        context: Context,
        intent: Intent?,
    ) {
        if (intent == null) return
        // Every extra is stringified with toString, and an extra whose value is null is kept as a
        // key mapped to null.
        val values = buildMap<String, String?> {
            for (key in intent.extras?.keySet() ?: emptySet()) {
                put(key, intent.extras?.get(key)?.toString())
            }
        }
        // The end-to-end builder gets the first chance; the generic parser runs only when it
        // returns null, and if both return null the intent is ignored.
        val signal =
            HermesE2eWake.buildSignal(
                intent.component?.className,
                intent.action,
                values,
            ) ?: SignalParser.parse(
                intent.component?.className,
                intent.action,
                values,
            ) ?: return
        SignalPersister.persistSignal(
            signal,
            signalStore(context),
            { reason -> WakeCounter.countPreview(context, reason) },
            ::emit,
        ) {
            // Consume the signal so the same intent is not handled twice.
            intent.action = null
            intent.removeExtra("hermes_fcm_signal")
        }
    }

    fun createBridge(
        context: Context,
        messenger: BinaryMessenger,
    ): PreviewChannelHandler {
        // The messenger is attached before the channels are created, so FcmChannelHandler can use
        // it as soon as the bridge exists.
        FcmChannelHandler.attachMessenger(messenger)
        return PreviewChannelHandler(
            context = context.applicationContext,
            methodChannel = MethodChannel(messenger, "com.example.unboundchat/hermes_fcm/methods"),
            eventChannel = EventChannel(messenger, "com.example.unboundchat/hermes_fcm/events"),
        )
    }

    @Synchronized
    fun signalStore(context: Context): SignalQueue {
        signalStore?.let { return it }
        val preferences =
            context.applicationContext.getSharedPreferences(
                "hermes_fcm_signals",
                Context.MODE_PRIVATE,
            )
        val queue = SignalQueue(SignalQueueStore(preferences))
        signalStore = queue
        return queue
    }

    /**
     * Posting makes dispatch run on the main thread whatever thread called emit, because dispatch
     * itself never switches threads.
     */
    fun emit(event: Map<String, Any?>) {
        mainHandler.post {
            dispatch(event)
        }
    }
}
