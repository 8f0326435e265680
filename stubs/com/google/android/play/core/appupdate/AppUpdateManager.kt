// Stand-in for Play in-app updates' AppUpdateManager, answered by the app store stand-in
// (AppUpdateStore): appUpdateInfo, startUpdateFlow (the consent dialog), completeUpdate (installs
// a downloaded flexible update), registerListener/unregisterListener (install states).
package com.google.android.play.core.appupdate

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateManager internal constructor() {
  val appUpdateInfo: Task<AppUpdateInfo>
    get() = AppUpdateStore.info()

  /**
   * The activity is ignored and nothing is shown, unlike Play, which opens its update screen from
   * it.
   */
  fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, activity: Activity, options: AppUpdateOptions): Task<Int> =
    AppUpdateStore.startFlow(appUpdateInfo, options)

  fun completeUpdate(): Task<Void> = AppUpdateStore.complete()

  fun registerListener(listener: InstallStateUpdatedListener) = AppUpdateStore.register(listener)

  fun unregisterListener(listener: InstallStateUpdatedListener) = AppUpdateStore.unregister(listener)
}
