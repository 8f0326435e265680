// Stand-in for flutter_foreground_task's ForegroundServiceManager:
// isRunningService() tells whether the plugin's foreground service runs, stop(context) stops it. Nothing here starts
// that service; a test that needs it running says so through [running].
package com.pravera.flutter_foreground_task.service

import android.content.Context

class ForegroundServiceManager {
  fun isRunningService(): Boolean = running

  /**
   * Only clears running and ignores context; the real one stops the service.
   */
  fun stop(context: Context) {
    running = false
  }

  companion object {
    /** Test hook: whether the foreground service runs (false unless a test starts it). */
    @JvmStatic @Volatile var running: Boolean = false
  }
}
