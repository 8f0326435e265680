/*
 * Posts one message notification per signal and keeps a single group summary above them. `show`
 * builds a tap intent for an activity and a dismiss broadcast. Both are keyed by the signal's key
 * and hash, then the child is posted under that same tag and id. After the child is posted, the
 * guarded direct-boot wake may be cancelled. The summary is posted only when `isSummaryPosted`
 * finds no matching active one, and a failing query is recorded as a degraded-push diagnostic.
 */
package app.preview

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.jalvinex.unboundchat.hermes.DirectBootWake
import com.jalvinex.unboundchat.hermes.HermesNotificationDismissReceiver

internal class NotificationPoster(private val context: Context) {
    companion object {
        private const val GROUP_KEY = "hermes_conversations"
        private const val SUMMARY_ID = 0
    }

    /**
     * On API 26 and above the builder is bound to the "hermes_wake" channel; older versions have
     * no channels, so the deprecated constructor is used.
     */
    fun newBuilder(): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, "hermes_wake")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

    /**
     * `tapSignal` only supplies the event fields and marker on the tap intent; keys, text and the
     * dismiss intent always come from `signal`, and by default the two are the same.
     */
    fun show(signal: HermesSignal, tapSignal: HermesSignal = signal) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = context.applicationInfo.loadLabel(context.packageManager)
        val strings = NotificationStrings.openPreferences(context)
        // Runs with repair on every call, before either notify below.
        ChannelHelper.ensureChannel(context, repair = true)
        // An `eventClass` of "needs_input" selects that string; any other class falls back to
        // "new_message".
        val childText = NotificationStrings.readString(
            strings,
            if (signal.eventClass == "needs_input") "needs_input" else "new_message"
        )
        val intent = Intent().apply {
            setClassName(context, "com.jalvinex.unboundchat.HermesNotificationTap")
            action = "com.jalvinex.unboundchat.hermes.OPEN_EVENT"
            // Categories take part in `Intent.filterEquals` while extras do not, so the signal key
            // keeps each signal's PendingIntent distinct and FLAG_UPDATE_CURRENT only refreshes
            // extras for the same signal.
            addCategory(SignalKeys.signalKey(signal))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(
                "hermes_fcm_signal",
                if (tapSignal.e2e) "e2e_v1" else "1"
            )
            for ((key, value) in tapSignal.toEventFields()) putExtra(key, value)
        }
        val pendingTap = PendingIntent.getActivity(
            context,
            SignalKeys.hashSignal(signal),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val dismissIntent = Intent(context, HermesNotificationDismissReceiver::class.java).apply {
            action = "com.jalvinex.unboundchat.hermes.DISMISS_EVENT"
            addCategory(SignalKeys.signalKey(signal))
            // The dismiss intent carries the signal's own fields, not `tapSignal`'s, and gets the
            // marker extra only for e2e signals.
            for ((key, value) in signal.toEventFields()) putExtra(key, value)
            if (signal.e2e) {
                putExtra("hermes_fcm_signal", "e2e_v1")
            }
        }
        val pendingDismiss = PendingIntent.getBroadcast(
            context,
            SignalKeys.hashSignal(signal),
            dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = newBuilder()
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(childText)
            .setContentIntent(pendingTap)
            .setDeleteIntent(pendingDismiss)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(GROUP_KEY)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
        // GROUP_ALERT_CHILDREN lets the children alert while the summary stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        }
        val child = builder.build()
        child.extras.putString("hermes.preview.event", signal.eventId)
        // A null cursor throws IllegalArgumentException here, after both PendingIntents exist but
        // before anything is posted.
        child.extras.putLong("hermes.preview.cursor", requireNotNull(signal.cursor))
        // The public copy is cloned after the extras are set, so it carries them while showing
        // with PUBLIC visibility in place of the private content.
        child.publicVersion = child.clone().also { it.visibility = Notification.VISIBILITY_PUBLIC }
        // Tag plus id identify the notification, so showing the same signal again replaces it
        // rather than adding another.
        manager.notify(
            SignalKeys.signalKey(signal),
            SignalKeys.hashSignal(signal),
            child
        )
        // The guarded wake is cancelled only when notifications are enabled for the app; otherwise
        // it is left in place.
        if (manager.areNotificationsEnabled()) DirectBootWake.cancelGuarded(context)
        val summaryText = NotificationStrings.readString(strings, "channel_name")
        // The match also compares text, so a summary whose text differs from the current
        // "channel_name" string is posted again with the new text.
        if (isSummaryPosted(manager, summaryText)) return
        val summaryBuilder = newBuilder()
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(summaryText)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setOnlyAlertOnce(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            summaryBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        }
        val summary = summaryBuilder.build()
        manager.notify(GROUP_KEY, SUMMARY_ID, summary)
    }

    /**
     * Returns true only for an active notification with tag GROUP_KEY, id 0 and EXTRA_TEXT equal
     * to `expectedText`. A failed query returns false, which leads the caller to repost the
     * summary.
     */
    private fun isSummaryPosted(manager: NotificationManager, expectedText: String): Boolean {
        val active = try {
            manager.activeNotifications
        } catch (error: RuntimeException) {
            // SecurityException maps to "native_permission_refused"; any other RuntimeException
            // maps to "native_push_unavailable".
            val reason = if (error is SecurityException) {
                "native_permission_refused"
            } else {
                "native_push_unavailable"
            }
            DiagnosticsRecorder.forContext(context).record(
                "push_degraded",
                reason,
                System.currentTimeMillis()
            )
            return false
        }
        return active.any { notification ->
            notification.tag == GROUP_KEY &&
                notification.id == SUMMARY_ID &&
                notification.notification.extras
                    .getCharSequence(Notification.EXTRA_TEXT)?.toString() == expectedText
        }
    }
}
