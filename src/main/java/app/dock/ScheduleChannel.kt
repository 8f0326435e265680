/*
 * Every member returns Unit at once and touches no state, so lifecycle calls may arrive in any
 * order, or repeat, with no effect.
 */
package app.dock

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * Follows the activity that hosts the engine; dismissPresence is called when that activity is
 * resumed or regains focus. Nothing in the app shows a presence, so there is nothing to dismiss.
 */
class ScheduleChannel(
    messenger: BinaryMessenger,
) {
    fun startListening() = Unit

    fun dispose() = Unit

    fun attachActivity(activity: Activity) = Unit

    fun detachActivity(activity: Activity) = Unit

    fun dismissPresence() = Unit
}
