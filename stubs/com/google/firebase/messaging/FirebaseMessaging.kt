// Stand-in for Firebase Messaging (the push server's registration): getInstance().token answers the
// app's registration token, made on the device the first time and kept in the app's
// SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
  val token: Task<String>
    get() {
      val source = TaskCompletionSource<String>()
      val failure = serverFailure
      if (failure != null) source.setException(failure) else source.setResult(storedToken())
      return source.task
    }

  private fun storedToken(): String = synchronized(FirebaseMessaging::class.java) {
    val prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
    // The token is made on the device here from two random UUIDs with their dashes removed; the
    // real FirebaseMessaging gets its token from the FCM backend.
    prefs.getString("token", null)
      ?: "${UUID.randomUUID()}:${UUID.randomUUID()}".replace("-", "").also { prefs.edit().putString("token", it).commit() }
  }

  companion object {
    /** Test hook: the failure the push server answers with instead of a token (none by default). */
    @JvmStatic @Volatile var serverFailure: Exception? = null

    @JvmStatic fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.context())
  }
}
