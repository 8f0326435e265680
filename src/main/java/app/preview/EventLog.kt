/*
 * Passes the event to session.record with the reason "none" and the caller's timestamp, under the
 * session's monitor.
 */
package app.preview

import com.jalvinex.unboundchat.hermes.HermesSession

/**
 * Records a preview event as an outcome of the session, which drainPreviewOutcomes hands to Dart.
 * preview.PreviewTelemetry is this object under its other name.
 */
internal object EventLog {
    fun record(session: HermesSession, event: String, now: Long) = session.record(event, "none", now)
}
