package app.scheduling

import android.os.Handler

/**
 * The shared scheduler, built around the handler it runs its work on.
 */
class DefaultFinalizer(val handler: Handler) : SchedulerBase()
