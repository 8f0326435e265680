/*
 * Rebuilds a preview and its end-to-end wake signal from a stored payload map. parse reads the
 * numeric cursor and epoch and rebuilds the wake through HermesE2eWake.parseWake. It then parses
 * the remaining fields with PreviewHelper and requires the gateway to match the binding. Value
 * equality covers the signal, the preview and the wake.
 */
package com.jalvinex.unboundchat.hermes

import app.preview.HermesPreview
import app.preview.HermesSignal
import app.preview.PreviewHelper

/**
 * A preview recovered from a stored payload, together with its signal and the rebuilt wake signal.
 */
internal class HermesRecoveredPreview internal constructor(
  val signal: HermesSignal,
  val preview: HermesPreview,
  internal val wake: HermesSignal,
) {
  override fun equals(other: Any?): Boolean =
    other is HermesRecoveredPreview &&
      signal == other.signal &&
      preview == other.preview &&
      wake == other.wake

  override fun hashCode(): Int = ((signal.hashCode() * 31 + preview.hashCode()) * 31) + wake.hashCode()

  override fun toString(): String = "HermesRecoveredPreview(signal=$signal, preview=$preview, wake=$wake)"

  companion object {
    fun parse(value: Any?, binding: String?): HermesRecoveredPreview? {
      val payload = value as? Map<String, Any?> ?: return null
      // Accepts Long or Int values and widens Int; any other type, including a numeric string,
      // counts as missing.
      fun Map<String, Any?>.longField(key: String): Long? =
        when (val raw = get(key)) {
          is Long -> raw
          is Int -> raw.toLong()
          else -> null
        }
      // Unlike relay events, a stored cursor of 0 is rejected.
      val cursor = payload.longField("cursor")?.takeIf { it > 0L } ?: return null
      val epoch = payload.longField("epoch") ?: return null
      val wake =
        HermesE2eWake.parseWake(
          mapOf(
            "v" to "1",
            "binding" to (binding ?: ""),
            "device" to (payload["device"] as? String ?: ""),
            "epoch" to epoch.toString(),
            "cursor" to cursor.toString(),
          ),
        ) ?: return null
      val parsed =
        PreviewHelper.parseEvent(payload.filterKeys { it !in setOf("cursor", "device", "epoch") })
          ?: return null
      val signal = parsed.first
      val preview = parsed.second
      if (signal.gatewayId != binding) return null
      // The stored cursor replaces the parsed one, and the signal is marked end-to-end.
      return HermesRecoveredPreview(signal.copy(cursor = cursor, e2e = true), preview, wake.toSignal())
    }
  }
}
