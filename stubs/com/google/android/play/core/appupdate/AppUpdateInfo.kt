// Stand-in for Play in-app updates' AppUpdateInfo: the store's answer about this app's update.
package com.google.android.play.core.appupdate

class AppUpdateInfo internal constructor(
  private val availability: Int,
  private val versionCode: Int,
  private val priority: Int,
  private val status: Int,
  private val allowedTypes: Set<Int>,
) {
  fun updateAvailability(): Int = availability

  fun availableVersionCode(): Int = versionCode

  fun updatePriority(): Int = priority

  fun installStatus(): Int = status

  fun isUpdateTypeAllowed(options: AppUpdateOptions): Boolean = options.appUpdateType() in allowedTypes
}
