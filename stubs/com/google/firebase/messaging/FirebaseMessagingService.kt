// Stand-in for Firebase Messaging's FirebaseMessagingService: the service the push server's
// intents start. onStartCommand hands each intent to the overridable callbacks (on the calling
// thread here, where the real one uses a worker thread):
//   com.google.firebase.messaging.NEW_TOKEN (extra "token")        -> onNewToken
//   com.google.firebase.MESSAGING_EVENT / c2dm RECEIVE, message_type
//     absent or "gcm"                                              -> onMessageReceived(RemoteMessage(extras))
//     "deleted_messages"                                           -> onDeletedMessages
//     "send_event" (extra "google.message_id")                     -> onMessageSent
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
  open fun onNewToken(token: String) {}

  open fun onMessageSent(msgId: String) {}

  open fun onDeletedMessages() {}

  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      when (intent?.action) {
        "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let(::onNewToken)
        "com.google.firebase.MESSAGING_EVENT", "com.google.android.c2dm.intent.RECEIVE" -> {
          val extras = intent.extras ?: Bundle()
          when (extras.getString("message_type")) {
            null, "gcm" -> onMessageReceived(RemoteMessage(extras))
            "deleted_messages" -> onDeletedMessages()
            "send_event" -> extras.getString("google.message_id")?.let(::onMessageSent)
          }
        }
      }
    } finally {
      stopSelfResult(startId)
    }
    return START_NOT_STICKY
  }
}
