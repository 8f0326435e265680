/*
 * Each accessor reads PreviewHelper.lock on every call and returns that same object, so
 * synchronizing through any of the three names excludes the other two.
 */
package app.preview

/**
 * The preview lock under its three names. They are one object, PreviewHelper.lock: Debouncer's
 * tasks take it before the preview they publish does, while dismiss holds it when it cancels them,
 * so two monitors would deadlock. ServerAlertOutcomes alone keeps a lock of its own.
 */
internal object PreviewLock {
    fun lock(): Any = PreviewHelper.lock
}

internal object HermesSync {
    val lock: Any get() = PreviewHelper.lock
}

internal object DeliveryLock {
    val monitor: Any get() = PreviewHelper.lock
}
