/*
 * Tracks pause and resume so that tryRecreate runs the callback only after a resume that followed
 * a pause, and at most once per instance, because recreating is never reset.
 */
package app.platform

class RecreateGuard {
    private var paused = false
    private var recreatePending = false
    var recreating = false
        private set

    fun onPause() {
        paused = true
        recreatePending = false
    }

    fun onResume() {
        if (paused) recreatePending = true
        paused = false
    }

    fun tryRecreate(
        canRecreate: Boolean,
        recreate: () -> Unit,
    ): Boolean {
        if (!recreatePending || recreating || !canRecreate) return false
        recreating = true
        recreate()
        return true
    }
}
