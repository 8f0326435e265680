/*
 * Declares a whole-list storage contract and the result enums that tell a real change apart from a
 * no-op and from a write that did not persist.
 */
package app.preview

/**
 * Where SignalQueue keeps its list: load gives the stored signals, save replaces them all and
 * reports whether they were stored.
 */
internal interface SignalStorage {
    fun load(): List<HermesSignal>

    fun save(signals: List<HermesSignal>): Boolean
}

/** What SignalQueue.enqueueWake did with a wake. */
internal enum class AppendResult {
    SAVED,
    DUPLICATE,
    PERSISTENCE_FAILED,
}

/** What SignalQueue.remove did with an acknowledged signal. */
internal enum class RemoveResult {
    ACKNOWLEDGED,
    ALREADY_ABSENT,
    PERSISTENCE_FAILED,
}
