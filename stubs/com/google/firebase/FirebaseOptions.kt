// Stand-in for Firebase's FirebaseOptions: fromResource(context) reads the app's Firebase
// configuration from its string resources (google_app_id, google_api_key, project_id); null when
// the app has no google_app_id, i.e. Firebase is unconfigured.
package com.google.firebase

import android.content.Context

class FirebaseOptions(val applicationId: String, val apiKey: String?, val projectId: String?) {
  companion object {
    /** Test hook: answer as an app without a Firebase configuration (off by default). */
    @JvmStatic @Volatile var unconfigured = false

    @JvmStatic fun fromResource(context: Context): FirebaseOptions? {
      if (unconfigured) return null
      fun read(name: String): String? {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id).takeIf { it.isNotEmpty() }
      }
      val applicationId = read("google_app_id") ?: return null
      // Firebase's fromResource also reads further values, such as gcm_defaultSenderId and
      // google_storage_bucket, which this stub leaves out.
      return FirebaseOptions(applicationId, read("google_api_key"), read("project_id"))
    }
  }
}
