/*
 * Validates Hermes push payloads against exact key allowlists and turns them into HermesSignal
 * values, returning null on any deviation. parseClassifiedEvent checks and strips an optional
 * event_class, then parseEnvelope dispatches on type, and wake and tap envelopes are reduced to
 * the five relay keys and checked by parseRelayEvent.
 */
package com.jalvinex.unboundchat.hermes

import app.preview.HermesSignal
import app.preview.SignalKind

/** Strict, allowlist-only parser for Hermes event payloads. */
internal object HermesEventParser {
  fun parseRelayEvent(data: Map<String, String>): HermesSignal? {
    val keys = data.keys
    // The key set must match exactly, so any extra or missing key rejects the payload; event_class
    // is the only optional key.
    if (keys != allowedKeys && keys != allowedKeys + "event_class") return null
    val eventClass = data["event_class"]
    if (eventClass != null && eventClass !in setOf("final", "needs_input")) return null
    val type = data["event_type"] ?: return null
    val gateway = validateId(data["gateway_id"]) ?: return null
    val channel = validateId(data["channel_id"]) ?: return null
    val event = validateId(data["event_id"]) ?: return null
    val cursor = data["cursor"]?.toLongOrNull() ?: return null
    // Cursor must fit in the range of exactly representable JavaScript integers.
    if (type != "unbound_relay_event" || cursor !in 0L until 9007199254740992L) return null
    return HermesSignal(SignalKind.WAKE, type, gateway, channel, event, cursor, eventClass)
  }

  fun parseClassifiedEvent(value: Map<String, Any?>): HermesSignal? {
    if (value.containsKey("event_class")) {
      val eventClass = value["event_class"] as? String ?: return null
      if (eventClass !in setOf("final", "needs_input")) return null
      // The class is stripped before parsing because parseEnvelope demands exact key sets, and a
      // resync that carries a class is rejected.
      return parseEnvelope(value.filterKeys { it != "event_class" })
        ?.takeIf { it.kind != SignalKind.RESYNC }
        ?.copy(eventClass = eventClass)
    }
    return parseEnvelope(value)
  }

  fun parseEnvelope(value: Map<String, Any?>): HermesSignal? {
    return when (value["type"]) {
      SignalKind.RESYNC.wireName -> value.takeIf { it.keys == setOf("type") }?.let { HermesSignal(SignalKind.RESYNC) }
      SignalKind.WAKE.wireName, SignalKind.TAP.wireName -> {
        val e2e = value["transport"] == "e2e_v1"
        // A transport value other than e2e_v1 leaves transport out of the expected set, so the key
        // comparison fails.
        val expectedKeys = allowedKeys + "type" + if (e2e) setOf("transport") else emptySet()
        if (value.keys != expectedKeys) return null
        // The return exits parseEnvelope, so any non-string relay field rejects the whole
        // envelope.
        val projected = allowedKeys.associateWith { value[it] as? String ?: return null }
        parseRelayEvent(projected)
          ?.copy(kind = if (value["type"] == SignalKind.TAP.wireName) SignalKind.TAP else SignalKind.WAKE, e2e = e2e)
          ?.takeIf { e2e.not() || HermesE2eWake.parseSignal(it) != null }
      }
      else -> null
    }
  }

  /**
   * Code points, not UTF-16 units, count toward the 200 limit.
   */
  private fun validateId(value: String?): String? = value?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 200 }

  private val allowedKeys = setOf("event_type", "gateway_id", "channel_id", "event_id", "cursor")
}
