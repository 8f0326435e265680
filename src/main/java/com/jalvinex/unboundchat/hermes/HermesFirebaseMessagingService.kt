/*
 * Receives FCM callbacks and sorts each data message into one of four paths. The paths are: a
 * direct-boot guard that may take it over, a server alert, a plain relay event, or an e2e wake.
 * Relay events are deduplicated in the signal store before they are emitted and delivered. E2e
 * wakes must pass a binding check and a replay mark under a shared lock; they then trigger a
 * RESYNC emit before delivery. Every delivery goes through scheduleDelivery and
 * postNotificationThen, which skips foreground sessions and records a WakeCounter reason for each
 * outcome.
 */
package com.jalvinex.unboundchat.hermes

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.preview.AppendResult
import app.preview.DiagnosticsRecorder
import app.preview.HeadlessSessionManager
import app.preview.HermesSignal
import app.preview.NotificationPoster
import app.preview.PreviewHelper
import app.preview.ServerAlertRouter
import app.preview.SignalKind
import app.preview.WakeCounter
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class HermesFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Passed to checkBinding so that the binding check can record its own rejection reasons.
     */
    private fun countReason(reason: String) {
        WakeCounter.countPreview(this, reason)
    }
    override fun onNewToken(installationId: String) {
        HermesFcmDispatcher.emit(mapOf("type" to "registered", "installation_id" to installationId))
    }

    override fun onMessageSent(installationId: String) {
        HermesFcmDispatcher.emit(mapOf("type" to "unregistered"))
    }

    override fun onDeletedMessages() {
        // A RESYNC is emitted only when the guard does not take over and the signal store still
        // holds entries.
        if (!DirectBootWake.runPayloadGuarded(this)) {
            if (HermesFcmDispatcher.signalStore(this).snapshot().isNotEmpty()) {
                HermesFcmDispatcher.emit(HermesSignal(kind = SignalKind.RESYNC).toTransportMap())
            }
        }
    }

    private fun checkPayload(message: RemoteMessage): Boolean {
        return DirectBootRecovery.isRecoverable(message.data)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // When the guarded direct-boot handler consumes the payload, nothing else runs.
        if (DirectBootWake.runPayloadGuarded(this) { checkPayload(message) }) return
        if (ServerAlertRouter.handle(this, message.data, message.priority == RemoteMessage.PRIORITY_HIGH)) {
            WakeCounter.countPreview(this, "server_alert")
            return
        }
        // A null result means the payload is not an e2e wake, so it is parsed as a relay event
        // instead.
        val e2e = HermesE2eWake.parseWake(message.data)
        if (e2e == null) {
            val parsed = HermesEventParser.parseRelayEvent(message.data)
            if (parsed == null) {
                WakeCounter.countPreview(this, "payload_invalid")
                return
            }
            val store = HermesFcmDispatcher.signalStore(this)
            // A duplicate returns before emit and deliver, so a repeated event is neither
            // forwarded nor posted again.
            if (store.enqueueWake(parsed) == AppendResult.DUPLICATE) {
                WakeCounter.countPreview(this, "duplicate")
                return
            }

            HermesFcmDispatcher.emit(parsed.toTransportMap())
            DiagnosticsRecorder.deliver(this, parsed, message.priority == RemoteMessage.PRIORITY_HIGH) {
                scheduleDelivery(parsed)
            }
            return
        }
        val session = DiagnosticsRecorder.sessionFor(this)
        // Bind check and replay mark run under one shared lock.
        synchronized(PreviewHelper.lock) {
            // A failed binding ends handling, and countReason has already recorded why.
            if (!e2e.checkBinding(session.knownIds, ::countReason)) return
            // A false result from markSeen drops the wake without counting it.
            if (!session.markSeen(e2e.binding)) return
        }
        HermesFcmDispatcher.signalStore(this).snapshot().isNotEmpty()
        // On the e2e path, RESYNC is emitted every time, whether or not the store has entries.
        HermesFcmDispatcher.emit(HermesSignal(kind = SignalKind.RESYNC).toTransportMap())
        val e2eSignal = e2e.toSignal()
        // Read right after deliver returns: if the callback has not run by then, the wake is
        // counted as duplicate.
        var posted = false
        DiagnosticsRecorder.deliver(this, e2eSignal, message.priority == RemoteMessage.PRIORITY_HIGH) {
            posted = true
            scheduleDelivery(e2eSignal)
        }
        if (!posted) WakeCounter.countPreview(this, "duplicate")
    }

    private fun scheduleDelivery(signal: HermesSignal) {
        postNotificationThen { dispatchEvent(signal) }
    }

    private fun dispatchEvent(signal: HermesSignal) {
        NotificationPoster(this).show(signal)
    }

    /**
     * Skips posting while the app is in the foreground. Otherwise runs
     * [action] and records whether notifications and the wake channel were
     * enabled at that time.
     */
    private fun postNotificationThen(action: () -> Unit) {
        if (HeadlessSessionManager.isForeground()) {
            WakeCounter.countPreview(this, "app_foreground")
            return
        }
        try {
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val enabled = mgr.areNotificationsEnabled()
            // Before Android O there are no channels, so the app-wide switch decides alone. On O
            // or later a missing channel yields null, which is not IMPORTANCE_NONE, so it counts
            // as on.
            val channelOn = enabled &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    mgr.getNotificationChannel("hermes_wake")?.importance != NotificationManager.IMPORTANCE_NONE)
            // The action runs even when the channel is off; channelOn only picks the reason that
            // is recorded.
            action()
            WakeCounter.countPreview(
                this,
                if (channelOn) {
                    "posted"
                } else {
                    "channel_disabled"
                },
            )
        } catch (error: RuntimeException) {
            // The failure is counted and then rethrown to the messaging service.
            WakeCounter.countPreview(this, "notification_failed")
            throw error
        }
    }
}
