/*
 * One counter backs both queries, so isForeground and isUiSessionUp always return the same answer.
 */
package app.preview

/**
 * Counts the started MainActivity instances (activate in onStart, deactivate in onStop), so a
 * second instance starting before the first stops keeps the app in the foreground. Every member
 * holds this object's monitor, which NotificationGate also takes to keep a state change out of a
 * delivery.
 */
internal object HeadlessSessionManager {
    private var started = 0

    @Synchronized
    fun activate() {
        started++
    }

    @Synchronized
    fun deactivate() {
        // An unmatched deactivate leaves zero instead of going negative; for example, activate,
        // deactivate, deactivate, activate ends at 1, which is foreground.
        if (started > 0) started--
    }

    @Synchronized
    fun isForeground(): Boolean = started > 0

    /**
     * True while the UI session is up. Headless (native) preview publication then stands down: no
     * wake notification is posted in the foreground, so there is nothing for it to replace.
     */
    @Synchronized
    fun isUiSessionUp(): Boolean = started > 0
}
