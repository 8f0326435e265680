/*
 * Stores notification texts in private SharedPreferences. readString falls back to the built-in
 * default for a missing, blank or over-120-character value. writeStrings saves a map only when
 * validStrings accepts all of it.
 */
package app.preview

import android.content.Context
import android.content.SharedPreferences

internal object NotificationStrings {
  val defaultStrings = mapOf(
    "new_message" to "New message",
    "needs_input" to "Needs your input",
    "channel_name" to "Hermes messages",
    "channel_description" to "Messages from your Hermes agents",
  )

  fun openPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("hermes_notification_strings", Context.MODE_PRIVATE)

  fun readString(preferences: SharedPreferences, key: String): String =
    preferences.getString(key, null)?.takeIf { it.isNotBlank() && it.length <= 120 } ?: defaultStrings.getValue(key)

  fun writeStrings(preferences: SharedPreferences, strings: Map<*, *>): Boolean {
    val valid = validStrings(strings) ?: return false
    // commit writes synchronously and returns false when the write fails.
    return preferences.edit().apply {
      valid.forEach { (key, value) -> putString(key, value) }
    }.commit()
  }

  // Accepts either exactly the default keys or the default keys plus all media keys.
  fun validStrings(value: Any?): Map<String, String>? {
    val source = value as? Map<*, *> ?: return null
    val optional = setOf("media_image", "media_video", "media_audio", "media_voice", "media_document")
    // Key sets must match exactly, so the four defaults plus only media_image are rejected.
    if (source.keys != defaultStrings.keys && source.keys != defaultStrings.keys + optional) return null
    // The return inside the inline associate lambda exits validStrings itself, so one bad entry
    // rejects the whole map.
    return source.entries.associate { (rawKey, rawValue) ->
      val key = rawKey as? String ?: return null
      val text = rawValue as? String ?: return null
      if (text.isBlank() || text.length > 120) return null
      key to text
    }
  }
}
