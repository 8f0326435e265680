/*
 * Turns an already-posted signal notification into a message preview by rebuilding it with
 * sanitized title, sender and body. The preview is reposted under the original tag and id. The
 * companion holds process-wide state shared by every instance: two main-looper schedulers keyed by
 * signal key, and the tag and id posted last. publishNotification rechecks suppression and session
 * admission, then posts inside runIfAllowed under PreviewHelper.lock. cancelAll, cancelGateways
 * and dismiss take the same lock, so their cancels cannot interleave with that post.
 */
package app.preview

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log
import com.jalvinex.unboundchat.hermes.HermesSession
import com.jalvinex.unboundchat.hermes.NotificationGate

/**
 * Replaces a posted signal notification with a sanitized message preview.
 */
internal class PreviewNotifier(private val context: Context) : SignalDelivery {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        fun clearAll() {
            publisher.cancelAll()
            coalescer.cancelAll()
        }

        fun forget(signal: HermesSignal) {
            publisher.cancel(SignalKeys.signalKey(signal))
            coalescer.cancel(SignalKeys.signalKey(signal))
        }

        /**
         * Uses the main looper, so every coalescer and publisher task runs on the main thread.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * postDelayed returns false when the looper is exiting, and the lambda then throws rather
         * than dropping the task silently. The clock is elapsedRealtime, which is unaffected by
         * wall-clock changes.
         */
        private val coalescer by lazy {
            Debouncer(
                clock = { SystemClock.elapsedRealtime() },
                schedule = { task, delay -> if (!handler.postDelayed(task, delay)) error("Check failed.") },
                unschedule = { handler.removeCallbacks(it) },
                reportFailure = { Log.w("HermesPreview", "preview.coalesce.failed") },
            )
        }
        private val publisher by lazy {
            TaskScheduler(
                clock = { SystemClock.elapsedRealtime() },
                schedule = { task, delay -> if (!handler.postDelayed(task, delay)) error("Check failed.") },
                unschedule = { handler.removeCallbacks(it) },
                reportFailure = { Log.w("HermesPreview", "preview.publication.failed") },
            )
        }
        /**
         * Written by postNotification while the lock is held. cancelAll clears it only after its
         * cancel succeeds.
         */
        private var lastPosted: Pair<String, Int>? = null

        private fun canPublish(
            allowed: () -> Boolean,
            session: HermesSession,
            signal: HermesSignal,
            key: String,
            notifier: PreviewNotifier,
        ): Boolean {
            // The allowed check must still pass before the session and suppression checks are
            // consulted.
            return allowed() &&
                session.isAllowed(signal, key) &&
                !notifier.isSuppressed()
        }

        /**
         * Suppression and session admission are checked first. runIfAllowed then rechecks, under
         * the lock, that the original is still active and that the veto allows. Only then does it
         * post with the original's tag and id, so the original is replaced rather than duplicated.
         */
        private fun publishNotification(
            notifier: PreviewNotifier,
            signal: HermesSignal,
            notification: Notification,
        ) {
            if (notifier.isSuppressed()) return
            val session = DiagnosticsRecorder.sessionFor(notifier.context)
            if (!session.admit(signal)) return
            val tag = SignalKeys.signalKey(signal)
            val id = SignalKeys.hashSignal(signal)
            val vetoSession = DiagnosticsRecorder.sessionFor(notifier.context)
            if (!runIfAllowed(
                    exists = { hasActiveNotification(notifier, signal) },
                    vetoAllows = { vetoSession.vetoAllows() },
                    notify = { postNotification(notifier, tag, id, notification) },
                )
            ) return
            // After posting, canPost confirms that the active notification carries this event's
            // preview marker, and shown is logged. If the lookup throws, publication_pending is
            // logged instead. A false result logs nothing.
            try {
                if (notifier.canPost(signal)) EventLog.record(DiagnosticsRecorder.sessionFor(notifier.context), "shown", now = System.currentTimeMillis())
            } catch (e: RuntimeException) {
                EventLog.record(DiagnosticsRecorder.sessionFor(notifier.context), "publication_pending", now = System.currentTimeMillis())
            }
        }

        private fun hasActiveNotification(notifier: PreviewNotifier, signal: HermesSignal): Boolean {
            return notifier.isDeliverable(signal)
        }

        private fun postNotification(notifier: PreviewNotifier, tag: String, id: Int, notification: Notification) {
            notifier.notificationManager.notify(tag, id, notification)
            lastPosted = tag to id
        }

        private fun canPostPreview(notifier: PreviewNotifier, signal: HermesSignal): Boolean {
            return notifier.isDeliverable(signal)
        }
    }

    override fun canPost(signal: HermesSignal): Boolean {
        // True only once the matched notification carries a preview-content extra equal to this
        // eventId, which publishPreview adds.
        return findNotification(signal)?.notification?.extras?.getString("hermes.preview.content") == signal.eventId
    }

    override fun isDeliverable(signal: HermesSignal): Boolean = findNotification(signal) != null

    override fun deliverWithFallback(
        signal: HermesSignal,
        release: () -> Unit,
        settled: () -> Unit,
    ) {
        coalescer.submit(SignalKeys.signalKey(signal), settled, release)
    }

    override fun wrapDelivery(signal: HermesSignal, allowed: () -> Boolean, ready: () -> Unit, settled: () -> Unit): () -> Unit {
        val session = DiagnosticsRecorder.sessionFor(context)
        val key = session.keyFor(signal)
        val notifier = this
        // The session key is computed now and captured. The valid and present callbacks read
        // notification state at the moment the publisher calls them.
        return publisher.submit(
            SignalKeys.signalKey(signal),
            valid = { canPublish(allowed, session, signal, key, notifier) },
            present = { canPostPreview(notifier, signal) },
            deliver = ready,
            settled = settled,
        )
    }

    override fun isSuppressed(): Boolean = HeadlessSessionManager.isUiSessionUp()

    override fun publishPreview(signal: HermesSignal, preview: HermesPreview) {
        val original = findNotification(signal) ?: return
        val privateTemplate = original.notification?.let { template ->
            val publicTemplate = template.publicVersion ?: template
            val strings = NotificationStrings.openPreferences(context)
            val fallbackTitle = publicTemplate.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            val fallbackText = publicTemplate.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            // The body is the preview text, else the stored string for the media kind (image reads
            // media_image), else the original public text. Whitespace-only text cleans to nothing,
            // so sanitizeText falls back to the original text.
            val fallbackBody = preview.text ?: preview.mediaKind?.let { strings.getString("media_$it", null) } ?: fallbackText
            val sanitizedTitle = PreviewHelper.sanitizeText(preview.title, 80, fallbackTitle)
            val sanitizedBody = PreviewHelper.sanitizeText(fallbackBody, 160, fallbackText)
            val sanitizedGroup = PreviewHelper.sanitizeText(preview.sender, 40, "")
            // setOnlyAlertOnce keeps the repost from alerting again. The extra is what canPost
            // checks.
            Notification.Builder.recoverBuilder(context, publicTemplate.clone())
                .setContentTitle(sanitizedTitle)
                .setSubText(sanitizedGroup)
                .setContentText(sanitizedBody)
                .setStyle(Notification.BigTextStyle().bigText(sanitizedBody))
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicTemplate)
                .addExtras(Bundle().apply { putString("hermes.preview.content", signal.eventId) })
                .build()
        } ?: return
        postIfAllowed(signal) {
            publishNotification(this, signal, privateTemplate)
        }
    }

    /**
     * Under the lock, this drops all scheduled work and cancels the last-posted preview. It then
     * cancels every active tag starting with hermes:, and finally hermes_conversations id 0. A
     * failed snapshot returns false at once and skips the later cancels.
     */
    fun cancelAll(): Boolean {
        var ok = true
        synchronized(PreviewHelper.lock) {
            clearAll()
            NotificationGate.clearLegacyCache()
            val posted = lastPosted
            if (posted != null) {
                ok = cancelWithRetry(posted.first, posted.second)
                if (ok) lastPosted = null
            }
            val active = try {
                notificationManager.activeNotifications
            } catch (e: RuntimeException) {
                Log.w("HermesPreview", "preview.cancel_snapshot.failed")
                return false
            }
            for (notification in active) {
                if (notification.tag?.startsWith("hermes:") == true) {
                    // The last-posted pair is skipped only while no cancel has failed. The cancel
                    // call sits left of && ok, so it still runs after an earlier failure.
                    if (posted == null ||
                        posted.first != notification.tag ||
                        posted.second != notification.id ||
                        !ok
                    ) ok = cancelWithRetry(notification.tag!!, notification.id) && ok
                }
            }
            ok = cancelWithRetry("hermes_conversations", 0) && ok
        }
        return ok
    }

    fun cancelGateways(gateways: Set<String>): Boolean {
        // Length-prefixed, so gateway gw1 gives hermes:3:gw1, which is not a prefix of gw12's
        // hermes:4:gw12. An empty set cancels nothing.
        val prefixes = gateways.map { "hermes:${it.length}:$it" }
        var ok = true
        // Holds the lock that publishing holds, so a publish past its existence check cannot
        // repost after these cancels.
        synchronized(PreviewHelper.lock) {
            val active = try {
                notificationManager.activeNotifications
            } catch (e: RuntimeException) {
                Log.w("HermesPreview", "preview.cancel_snapshot.failed")
                return false
            }
            for (notification in active) {
                val tag = notification.tag ?: continue
                if (prefixes.any(tag::startsWith)) {
                    // Queued publisher and coalescer work under the same tag is dropped along with
                    // the notification.
                    publisher.cancel(tag)
                    coalescer.cancel(tag)
                    ok = cancelWithRetry(tag, notification.id) && ok
                }
            }
        }
        return ok
    }

    private fun findNotification(signal: HermesSignal): StatusBarNotification? {
        // A match needs the signal's tag and id, plus event and cursor extras equal to the
        // signal's. A missing cursor extra reads as -1.
        return notificationManager.activeNotifications.firstOrNull { notification ->
            notification.tag == SignalKeys.signalKey(signal) &&
                notification.id == SignalKeys.hashSignal(signal) &&
                notification.notification.extras.getString("hermes.preview.event") == signal.eventId &&
                notification.notification.extras
                    .getLong("hermes.preview.cursor", -1L) == signal.cursor
        }
    }

    /**
     * Makes two attempts at most, logging each failure.
     */
    private fun cancelWithRetry(tag: String, id: Int): Boolean {
        repeat(2) {
            try {
                notificationManager.cancel(tag, id)
                return true
            } catch (e: RuntimeException) {
                Log.w("HermesPreview", "preview.cancel.failed")
            }
        }
        return false
    }

    /**
     * A failed snapshot counts as not deliverable, so nothing is cancelled. A failed cancel goes
     * unreported.
     */
    fun dismiss(signal: HermesSignal) {
        synchronized(PreviewHelper.lock) {
            NotificationGate.forget(signal)
            EventLog.record(DiagnosticsRecorder.sessionFor(context), "dismissed", now = System.currentTimeMillis())
            val deliverable = try {
                isDeliverable(signal)
            } catch (e: RuntimeException) {
                Log.w("HermesPreview", "preview.dismiss_snapshot.failed")
                false
            }
            if (deliverable) {
                val tag = SignalKeys.signalKey(signal)
                val id = SignalKeys.hashSignal(signal)
                cancelWithRetry(tag, id)
            }
        }
    }

    fun cancelPreview(signal: HermesSignal) {
        // Scheduled work is dropped before cancelling. This path does not take the lock.
        forget(signal)
        if (findNotification(signal) != null) {
            if (!cancelWithRetry(SignalKeys.signalKey(signal), SignalKeys.hashSignal(signal))) {
                WakeCounter.countNative(context, "direct_boot_failed")
            }
        }
    }
}
