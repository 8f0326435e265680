// Stand-in for Play in-app updates' AppUpdateOptions: the update type a flow is started for.
package com.google.android.play.core.appupdate

class AppUpdateOptions private constructor(private val type: Int) {
  fun appUpdateType(): Int = type

  companion object {
    @JvmStatic fun defaultOptions(appUpdateType: Int): AppUpdateOptions = AppUpdateOptions(appUpdateType)
  }
}
