/*
 * Converts end-to-end wake messages to and from HermesSignal. parseWake strictly validates a raw
 * key/value payload, and toSignal packs device, epoch and cursor into the event id. parseSignal
 * unpacks that id and runs it back through parseWake, so a signal is accepted only if it
 * round-trips. Rejection reasons go to a record callback.
 */
package com.jalvinex.unboundchat.hermes

import app.preview.HermesSignal
import app.preview.SignalKind
import app.preview.SignalParser

internal data class HermesE2eWake(val binding: String, val device: String, val epoch: Long, val cursor: Long) {
  fun toSignal(): HermesSignal = HermesSignal(
    kind = SignalKind.WAKE,
    eventType = "unbound_relay_event",
    gatewayId = binding,
    channelId = "e2e",
    eventId = "e2e:$device:$epoch:$cursor",
    cursor = cursor,
    e2e = true,
  )

  fun checkBinding(
    gateways: Set<String>,
    record: (String) -> Unit,
  ): Boolean {
    if (binding in gateways) return true
    // An empty gateway set is reported separately from a binding that is simply absent from it.
    record(if (gateways.isEmpty()) "context_empty" else "binding_unknown")
    return false
  }

  internal companion object WakeCodec {
    private fun rejectPayload(record: (String) -> Unit): HermesE2eWake? {
      record("payload_invalid")
      return null
    }

    fun parseWake(
      data: Map<String, String>,
      record: (String) -> Unit = {},
    ): HermesE2eWake? {
      // The payload must carry exactly these five keys, no extras, with version "1".
      if (data.keys != setOf("v", "binding", "device", "epoch", "cursor") || data["v"] != "1") return rejectPayload(record)
      val binding = data["binding"] ?: return rejectPayload(record)
      if (!Regex("gw-[A-Za-z0-9_-]{1,80}").matches(binding)) return rejectPayload(record)
      val device = data["device"] ?: return rejectPayload(record)
      if (!Regex("[0-9a-f]{32}").matches(device)) return rejectPayload(record)
      // Upper bound 2^53 keeps the values exactly representable as doubles.
      val epoch = data["epoch"]?.toLongOrNull() ?: return rejectPayload(record)
      if (epoch !in 1L until 9007199254740992L) return rejectPayload(record)
      val cursor = data["cursor"]?.toLongOrNull() ?: return rejectPayload(record)
      if (cursor !in 0L until 9007199254740992L) return rejectPayload(record)
      // Requires canonical decimal text: "007" parses to 7 but fails here, because 7.toString() is
      // "7".
      if (data["epoch"] != epoch.toString() || data["cursor"] != cursor.toString()) return rejectPayload(record)
      return HermesE2eWake(binding, device, epoch, cursor)
    }

    fun buildSignal(
      gatewayId: String?,
      channelId: String?,
      extras: Map<String, String?>,
    ): HermesSignal? {
      if (extras["hermes_fcm_signal"] != "e2e_v1") return null
      // The marker value is swapped for "1" before SignalParser.parse sees it. The result is
      // returned only if parseSignal accepts it as a valid wake.
      val translated = extras + ("hermes_fcm_signal" to "1")
      val signal = SignalParser.parse(gatewayId, channelId, translated)?.copy(e2e = true) ?: return null
      if (parseSignal(signal) == null) return null
      return signal
    }

    fun parseSignal(signal: HermesSignal): HermesE2eWake? {
      if (!signal.e2e || signal.channelId != "e2e" || signal.eventType != "unbound_relay_event") return null
      val eventId = signal.eventId ?: return null
      val parts = eventId.split(':')
      // The device, epoch and cursor validated below contain no ':', so a well-formed id splits
      // into exactly four parts.
      if (parts.size != 4 || parts[0] != "e2e") return null
      val gatewayId = signal.gatewayId ?: return null
      val wake = parseWake(
        mapOf(
          "v" to "1",
          "binding" to gatewayId,
          "device" to parts[1],
          "epoch" to parts[2],
          "cursor" to parts[3],
        ),
      ) ?: return null
      val signalCursor = signal.cursor ?: return null
      // The cursor embedded in the event id must equal the signal's own cursor field.
      if (wake.cursor != signalCursor) return null
      return wake
    }
  }
}
