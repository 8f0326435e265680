// Stand-in for Play in-app updates' InstallState: the install status an install-state listener gets.
package com.google.android.play.core.install

class InstallState internal constructor(private val status: Int) {
  fun installStatus(): Int = status
}
