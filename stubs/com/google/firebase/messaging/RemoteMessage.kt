// Stand-in for Firebase Messaging's RemoteMessage: a push message as delivered in an intent's
// extras. data holds the sender's key/value pairs (the extras less the google./gcm. keys, from,
// message_type and collapse_key); priority comes from google.delivered_priority or google.priority.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
  val data: Map<String, String>
    get() = bundle.keySet()
      .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in setOf("from", "message_type", "collapse_key") }
      .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }
      .toMap()

  val priority: Int
    get() = when (bundle.getString("google.delivered_priority") ?: bundle.getString("google.priority")) {
      "high" -> PRIORITY_HIGH
      "normal" -> PRIORITY_NORMAL
      else -> PRIORITY_UNKNOWN
    }

  companion object {
    const val PRIORITY_UNKNOWN = 0
    const val PRIORITY_HIGH = 1
    const val PRIORITY_NORMAL = 2
  }
}
