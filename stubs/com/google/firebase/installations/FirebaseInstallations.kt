// Stand-in for Firebase Installations (the push server's installation registry): getInstance().id
// answers the app's installation ID (FID), made on the device the first time and kept in the
// app's SharedPreferences.
package com.google.firebase.installations

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseInstallations private constructor(private val context: Context) {
  val id: Task<String>
    get() {
      val source = TaskCompletionSource<String>()
      val failure = serverFailure
      if (failure != null) source.setException(failure) else source.setResult(storedId())
      return source.task
    }

  private fun storedId(): String = synchronized(FirebaseInstallations::class.java) {
    val prefs = context.getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE)
    prefs.getString("fid", null) ?: newId().also { prefs.edit().putString("fid", it).commit() }
  }

  // A FID: 22 URL-safe base64 characters of 17 random bytes whose first 4 bits are 0111.
  private fun newId(): String {
    val bytes = ByteArray(17).also(SecureRandom()::nextBytes)
    bytes[0] = (0x70 or (bytes[0].toInt() and 0x0f)).toByte()
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).substring(0, 22)
  }

  companion object {
    /** Test hook: the failure the installations server answers with instead of an ID (none by default). */
    @JvmStatic @Volatile var serverFailure: Exception? = null

    /**
     * Builds a new instance on every call, while the real getInstance returns one instance per
     * default FirebaseApp; the FID is still shared through SharedPreferences.
     */
    @JvmStatic fun getInstance(): FirebaseInstallations = FirebaseInstallations(FirebaseApp.context())
  }
}
