// Stand-in for the Play store side of in-app updates (what Play answers about this app's update
// and how an update it installs moves on). It answers "no update available" until a test's own
// call offers one; the test then plays the user and the store (hooks named as in Play's
// FakeAppUpdateManager):
//   setUpdateAvailable(versionCode[, allowedTypes][, priority]) / setUpdateNotAvailable()
//   userAcceptsUpdate() / userRejectsUpdate()          answer the consent dialog startUpdateFlow opened
//   downloadStarts() / downloadCompletes() / downloadFails()
//   installCompletes() / installFails()                after completeUpdate, or after the download of an
//                                                      accepted immediate update (in progress until then)
//   reset()
// Install states reach the registered listeners on the main thread.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.CopyOnWriteArrayList

object AppUpdateStore {
  private var versionCode = 0
  private var allowedTypes = emptySet<Int>()
  private var priority = 0
  private var status = InstallStatus.UNKNOWN
  private var flowType: Int? = null
  private var consent: TaskCompletionSource<Int>? = null
  private val listeners = CopyOnWriteArrayList<InstallStateUpdatedListener>()

  @JvmStatic @JvmOverloads @Synchronized
  fun setUpdateAvailable(
    availableVersionCode: Int,
    allowed: Set<Int> = setOf(AppUpdateType.FLEXIBLE, AppUpdateType.IMMEDIATE),
    updatePriority: Int = 0,
  ) {
    versionCode = availableVersionCode
    allowedTypes = allowed
    priority = updatePriority
  }

  @JvmStatic @Synchronized fun setUpdateNotAvailable() {
    versionCode = 0
    allowedTypes = emptySet()
    priority = 0
  }

  @JvmStatic @Synchronized fun reset() {
    setUpdateNotAvailable()
    status = InstallStatus.UNKNOWN
    flowType = null
    consent = null
    listeners.clear()
  }

  @JvmStatic fun userAcceptsUpdate() = answerConsent(Activity.RESULT_OK)

  @JvmStatic fun userRejectsUpdate() = answerConsent(Activity.RESULT_CANCELED)

  @JvmStatic fun downloadStarts() = moveTo(InstallStatus.DOWNLOADING)

  @JvmStatic fun downloadCompletes() = moveTo(InstallStatus.DOWNLOADED)

  @JvmStatic fun downloadFails() = moveTo(InstallStatus.FAILED)

  @JvmStatic fun installFails() = moveTo(InstallStatus.FAILED)

  /** The update is installed: it is no longer offered. */
  @JvmStatic fun installCompletes() {
    synchronized(this) {
      setUpdateNotAvailable()
      flowType = null
    }
    moveTo(InstallStatus.INSTALLED)
  }

  @Synchronized internal fun info(): Task<AppUpdateInfo> {
    val inProgress = flowType == AppUpdateType.IMMEDIATE && status in ACTIVE
    val availability = when {
      versionCode == 0 -> UpdateAvailability.UPDATE_NOT_AVAILABLE
      inProgress -> UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
      else -> UpdateAvailability.UPDATE_AVAILABLE
    }
    val allowed = if (versionCode == 0) emptySet() else allowedTypes
    return TaskCompletionSource<AppUpdateInfo>().apply {
      // This task is complete before info returns, while Play's appUpdateInfo completes only after
      // the store service answers.
      setResult(AppUpdateInfo(availability, versionCode, priority, status, allowed))
    }.task
  }

  @Synchronized internal fun startFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> {
    val source = TaskCompletionSource<Int>()
    if (!info.isUpdateTypeAllowed(options) || consent != null) {
      source.setException(IllegalStateException("The update type is not allowed"))
      return source.task
    }
    flowType = options.appUpdateType()
    consent = source
    return source.task
  }

  internal fun complete(): Task<Void> {
    val source = TaskCompletionSource<Void>()
    val downloaded = synchronized(this) { status == InstallStatus.DOWNLOADED && flowType == AppUpdateType.FLEXIBLE }
    if (!downloaded) {
      source.setException(IllegalStateException("No downloaded update to install"))
      return source.task
    }
    // Play's completeUpdate restarts the app to install the update; here the status only moves to
    // INSTALLING, the task succeeds at once, and a test ends the install with installCompletes or
    // installFails.
    moveTo(InstallStatus.INSTALLING)
    source.setResult(null)
    return source.task
  }

  internal fun register(listener: InstallStateUpdatedListener) {
    listeners += listener
  }

  internal fun unregister(listener: InstallStateUpdatedListener) {
    listeners -= listener
  }

  private fun answerConsent(resultCode: Int) {
    val source = synchronized(this) {
      consent.also { consent = null } ?: throw IllegalStateException("No update flow is showing")
    }
    if (resultCode == Activity.RESULT_OK) {
      moveTo(InstallStatus.PENDING)
    } else {
      synchronized(this) { flowType = null }
    }
    source.setResult(resultCode)
  }

  private fun moveTo(next: Int) {
    synchronized(this) { status = next }
    val state = InstallState(next)
    Handler(Looper.getMainLooper()).post { listeners.forEach { it.onStateUpdate(state) } }
  }

  private val ACTIVE = setOf(InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED, InstallStatus.INSTALLING)
}
