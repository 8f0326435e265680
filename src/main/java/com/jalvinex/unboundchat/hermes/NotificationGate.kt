/*
 * Decides whether a preview notification for a signal should still be published, remembering
 * handled signals under PreviewHelper.lock. Ordinary signals are stored per signal key, and e2e
 * wakes are flagged per event. schedule checks these records both before delivery and at publish
 * time, and forget removes them.
 */
package com.jalvinex.unboundchat.hermes

import app.preview.HeadlessSessionManager
import app.preview.HermesPreview
import app.preview.HermesSignal
import app.preview.PreviewHelper
import app.preview.SignalDelivery
import app.preview.SignalKeys

internal object NotificationGate {
  private class SignalCache : LinkedHashMap<String, HermesSignal>() {
    /**
     * With the default insertion order, the earliest inserted entry is dropped once more than 200
     * are held.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HermesSignal>?): Boolean = size > 200
  }
  private class FlagCache : LinkedHashMap<String, Boolean>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 200
  }
  private val legacyCache = mutableMapOf<String, HermesPreview>()
  private val signalCache = SignalCache()
  private val flagCache = FlagCache()
  private fun keyOf(signal: HermesSignal) = "${SignalKeys.signalKey(signal)}:${signal.eventId}"
  private fun isNewerThan(signal: HermesSignal, other: HermesSignal): Boolean {
    // The same event, or a missing cursor on either side, never counts as newer, so such a signal
    // is treated as already handled.
    if (signal.eventId == other.eventId) return false
    val cursor = signal.cursor ?: return false
    val otherCursor = other.cursor ?: return false
    return cursor > otherCursor
  }

  fun cacheSignal(signal: HermesSignal) {
    synchronized(PreviewHelper.lock) {
      if (HermesE2eWake.parseSignal(signal) != null) {
        flagCache[keyOf(signal)] = true
        return
      }
      val key = SignalKeys.signalKey(signal)
      val existing = signalCache[key]
      // Example: with stored cursor 7, an incoming 5 keeps 7. An incoming 9, or one without a
      // cursor, replaces it.
      if (existing == null || !isNewerThan(existing, signal)) signalCache[key] = signal
    }
  }

  fun clearLegacyCache(): Unit = synchronized(PreviewHelper.lock) { legacyCache.clear() }

  /** Drops what the gate remembers of this event, so it no longer counts as handled. */
  fun forget(signal: HermesSignal): Unit = synchronized(PreviewHelper.lock) {
    flagCache.remove(keyOf(signal))
    val key = SignalKeys.signalKey(signal)
    // Removes the cached entry only when it is this same event, so a newer one under the same key
    // survives.
    if (signalCache[key]?.eventId == signal.eventId) signalCache.remove(key)
  }

  private fun isHandled(signal: HermesSignal): Boolean = synchronized(PreviewHelper.lock) {
    if (HermesE2eWake.parseSignal(signal) != null) return@synchronized flagCache.containsKey(keyOf(signal))
    val cached = signalCache[SignalKeys.signalKey(signal)] ?: return@synchronized false
    !isNewerThan(signal, cached)
  }

  fun dispatchIfNewest(signal: HermesSignal, newest: (HermesSignal) -> Boolean, generic: () -> Unit, schedule: () -> Unit) {
    if (!newest(signal)) return
    generic()
    schedule()
  }

  fun schedule(
    signal: HermesSignal,
    preview: HermesPreview,
    allowed: () -> Boolean,
    notifier: SignalDelivery,
    settled: () -> Unit = {},
  ): () -> Unit {
    synchronized(PreviewHelper.lock) {
      // When the signal is rejected up front, settled still runs and the returned function does
      // nothing.
      if (!allowed() || !PreviewHelper.isPreviewValid(preview, signal) || isHandled(signal)) {
        settled()
        return {}
      }
    }
    // started records whether the delivery block ran. The final lambda given to wrapDelivery calls
    // settled only if it never did, because otherwise settled is passed to deliverWithFallback.
    var started = false
    return notifier.wrapDelivery(signal, allowed, {
      started = true
      notifier.deliverWithFallback(signal, {
        synchronized(PreviewHelper.lock) {
          synchronized(HeadlessSessionManager) {
            // These conditions are checked again at publish time, inside PreviewHelper.lock and
            // then the HeadlessSessionManager monitor, because state may have changed since the
            // first check.
            if (allowed() && !isHandled(signal) && !notifier.isSuppressed() && notifier.isDeliverable(signal)) {
              notifier.publishPreview(signal, preview)
            }
          }
        }
      }, settled)
    }) { if (!started) settled() }
  }
}
