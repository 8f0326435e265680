// Stand-in for FirebaseApp's default-app lookup: the process's application, usable only when
// the app carries a Firebase configuration (FirebaseOptions.fromResource), else the IllegalStateException
// FirebaseApp.getInstance() throws.
package com.google.firebase

import android.app.ActivityThread
import android.content.Context

internal object FirebaseApp {
  fun context(): Context {
    val app = ActivityThread.currentApplication()
    check(app != null && FirebaseOptions.fromResource(app) != null) { "Default FirebaseApp is not initialized in this process." }
    return app
  }
}
