/*
 * Runs one preview worker's publication. It builds the preview, schedules it through
 * NotificationGate with a guard that rechecks cancellation and publishability, and records a
 * status. PublicationState is shared with cancel, and the gate's cancel handle is stored there
 * under its monitor.
 */
package preview

import app.preview.EventLog
import app.preview.HermesPreview
import app.preview.PreviewJob
import app.preview.SignalDelivery
import com.jalvinex.unboundchat.hermes.HermesSession
import com.jalvinex.unboundchat.hermes.NotificationGate
import java.util.concurrent.CountDownLatch

/**
 * Publishes a fetched preview through NotificationGate and the notifier. Its status is the fetch
 * outcome when no preview came, shown once the notification was replaced, or publication_pending
 * while the replacement waits on the main thread, which then finishes it.
 */
internal class PublicationPipeline(
    private val session: HermesSession,
    private val state: PublicationState,
    private val delivery: SignalDelivery,
    private val clock: () -> Long,
) {
    fun publish(
        job: PreviewJob,
        isPublishable: () -> Boolean,
        lastOutcome: () -> String,
        build: () -> HermesPreview?,
    ) {
        // Checked before build, so stale work never builds a preview.
        if (!isPublishable()) return settle("stale_work")
        val preview = build()
        // Without a preview the generic notification stays.
        if (preview == null) return settle(lastOutcome())
        val settled = CountDownLatch(1)
        val cancel = NotificationGate.schedule(
            job.signal,
            preview,
            { !state.cancelled && isPublishable() },
            delivery,
        ) {
            // A shown preview counts as handled, so the gate refuses to schedule it again.
            if (delivery.canPost(job.signal)) NotificationGate.cacheSignal(job.signal)
            settled.countDown()
        }
        synchronized(state) {
            // If cancel ran first, it only invoked the no-op handle, so the scheduled publication
            // is cancelled here instead.
            if (state.cancelled) cancel() else state.cancel = cancel
        }
        state.status = when {
            // Example: if the callback already ran inside schedule, the count is 0 and the status
            // becomes shown or suppressed.
            settled.count > 0 -> "publication_pending"
            // The notifier records shown itself.
            delivery.canPost(job.signal) -> "shown"
            else -> return settle("suppressed")
        }
    }

    /** The gateway has no usable credential: Dart is asked to remint it and the work ends. */
    fun defer(job: PreviewJob) {
        job.signal.gatewayId?.let { session.requestRemint(it, clock()) }
        settle("deferred")
    }

    fun cancel() {
        val cancel = synchronized(state) {
            state.cancelled = true
            state.cancel
        }
        // Invoked outside the monitor, so the gate's cancel runs without holding state.
        cancel()
    }

    fun status(): String? = state.status

    private fun settle(status: String) {
        state.status = status
        EventLog.record(session, status, now = clock())
    }
}
