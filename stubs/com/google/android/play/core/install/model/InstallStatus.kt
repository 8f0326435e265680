// Stand-in for Play in-app updates' InstallStatus constants.
package com.google.android.play.core.install.model

object InstallStatus {
  const val UNKNOWN = 0
  const val PENDING = 1
  const val DOWNLOADING = 2
  const val INSTALLING = 3
  const val INSTALLED = 4
  const val FAILED = 5
  const val CANCELED = 6
  const val DOWNLOADED = 11
}
