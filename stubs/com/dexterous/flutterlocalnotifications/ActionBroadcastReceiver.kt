// Stand-in for flutter_local_notifications' ActionBroadcastReceiver: the receiver of notification
// action taps (action ACTION_TAPPED). On a tap whose extras ask for it (cancelNotification), it
// cancels the notification (notificationId, notificationTag).
package com.dexterous.flutterlocalnotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

class ActionBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_TAPPED) return
    if (intent.getBooleanExtra("cancelNotification", false)) {
      // Unlike the plugin's receiver, this stub only cancels; it never passes the tap on to Dart.
      NotificationManagerCompat.from(context).cancel(intent.getStringExtra("notificationTag"), intent.getIntExtra("notificationId", 0))
    }
  }

  companion object {
    const val ACTION_TAPPED = "com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver.ACTION_TAPPED"
  }
}
