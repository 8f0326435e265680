// Stand-in for Play in-app updates' InstallStateUpdatedListener.
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener {
  fun onStateUpdate(state: InstallState)
}
