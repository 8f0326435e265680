/*
 * Replays recovered previews under the shared lock once the session accepts the recovery
 * authority. Previews are handled in ascending cursor order. Each wake signal is marked and
 * cancelled, and a notification is scheduled only for a newly recovered signal while the app is
 * backgrounded.
 */
package app.preview

import com.jalvinex.unboundchat.hermes.HermesRecoveredPreview
import com.jalvinex.unboundchat.hermes.HermesSession
import com.jalvinex.unboundchat.hermes.NotificationGate
import org.json.JSONException

internal object RecoveryDispatcher {
  @Throws(JSONException::class)
  fun dispatchRecovered(
    state: HermesSession,
    authority: RecoveryAuthority,
    recovered: List<HermesRecoveredPreview>,
    stopped: () -> Boolean,
    foreground: () -> Boolean,
    cancelWake: (HermesSignal) -> Unit,
    generic: (HermesSignal, HermesSignal) -> Unit,
    notifier: () -> SignalDelivery,
  ) = synchronized(HermesSync.lock) {
    // Nothing is processed when stopped or when the session refuses the authority.
    if (stopped() || !state.claim(authority)) return@synchronized
    recovered.sortedBy { it.signal.cursor }.forEach { preview ->
      val signal = preview.signal
      val content = preview.preview
      val wake = preview.wake
      state.markRecovered(wake)
      cancelWake(wake)
      // A notification is shown only when markRecovered(signal) returns true and the app is in the
      // background. Its publish check passes the authority's generation.
      if (state.markRecovered(signal) && !foreground()) { generic(signal, wake); NotificationGate.schedule(signal, content, { canPublishRecovered(state, signal, authority) }, notifier()) }
    }
  }

  /**
   * Runs when the notification is published, so it checks the session's state at that time rather
   * than when it was scheduled.
   */
  private fun canPublishRecovered(state: HermesSession, signal: HermesSignal, authority: RecoveryAuthority) = state.canPublishRecovered(signal, authority.generation)
}
