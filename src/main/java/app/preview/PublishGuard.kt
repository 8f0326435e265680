/*
 * Posts only if exists() and then vetoAllows() pass, under PreviewHelper.lock, and returns whether
 * it posted.
 */
package app.preview

internal fun runIfAllowed(
    exists: () -> Boolean,
    vetoAllows: () -> Boolean,
    notify: () -> Unit,
): Boolean = synchronized(PreviewHelper.lock) {
    if (!exists()) return@synchronized false
    if (!vetoAllows()) return@synchronized false
    notify()
    true
}
