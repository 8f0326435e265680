/*
 * Enqueues a tap signal, then clears the marker and emits its transport map. It returns false
 * before either step if enqueueing fails or throws.
 */
package app.preview

internal object SignalPersister {
  fun persistSignal(
    signal: HermesSignal,
    queue: SignalQueue,
    record: (String) -> Unit,
    emit: (Map<String, Any?>) -> Unit,
    clearMarker: () -> Unit,
  ): Boolean {
    val persisted = try {
      queue.enqueueTap(signal)
    } catch (_: RuntimeException) {
      if (signal.e2e) record("tap_persistence_failed")
      return false
    }
    if (signal.e2e) record(if (persisted) "tap_persisted" else "tap_persistence_failed")
    if (!persisted) return false
    clearMarker()
    emit(signal.toTransportMap())
    return true
  }
}
