package app.dock

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * Follows the activity that hosts the engine; dismissPresence is called when that activity is
 * resumed or regains focus.
 */
class ScheduleChannel(
    private val messenger: BinaryMessenger,
) {
    private var activity: Activity? = null
    private var listening = false

    fun startListening() {
        listening = true
    }

    fun dispose() {
        listening = false
        activity = null
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun detachActivity(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    fun dismissPresence() {
    }
}
