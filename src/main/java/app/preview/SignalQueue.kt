/*
 * Keeps a bounded list of signals in storage, loaded and trimmed to the newest entries at
 * construction. Each change builds a new list and evicts one entry at capacity. The new list is
 * saved before it replaces the in-memory list, so a failed save leaves the queue as it was. The
 * public enqueue, snapshot and remove methods are synchronized on the queue.
 */
package app.preview

internal class SignalQueue(
    private val storage: SignalStorage,
    private val capacity: Int = 32,
) {
    private var items = storage.load().takeLast(this.capacity)

    init {
        require(this.capacity > 0)
    }

    private fun persist(next: List<HermesSignal>): Boolean {
        if (next == items) return false
        if (!storage.save(next)) return false
        items = next.toList()
        return true
    }

    fun append(signal: HermesSignal): Boolean {
        val next = items.toMutableList()
        dropOldestNonTap(next)
        next.add(signal)
        return persist(next)
    }

    @Synchronized
    fun enqueueWake(signal: HermesSignal): AppendResult {
        require(signal.kind == SignalKind.WAKE)
        // Keys ignore kind, so a queued TAP for the same event also counts as a duplicate.
        if (items.any { it.toKey() == signal.toKey() }) return AppendResult.DUPLICATE
        return if (append(signal)) AppendResult.SAVED else AppendResult.PERSISTENCE_FAILED
    }

    @Synchronized
    fun enqueueTap(signal: HermesSignal): Boolean {
        require(signal.kind != SignalKind.RESYNC)
        val tap = signal.copy(kind = SignalKind.TAP)
        // Any entry with the same key, including a WAKE, is replaced, and the tap moves to the
        // end.
        val next = items.filterNot { it.toKey() == tap.toKey() }.toMutableList()
        dropOldestNonTap(next)
        next.add(tap)
        // An unchanged list counts as success here, unlike in persist.
        return next == items || persist(next)
    }

    @Synchronized
    fun enqueueResync(): Boolean {
        val resync = HermesSignal(SignalKind.RESYNC)
        // At most one RESYNC is queued; a second request returns false.
        if (items.any { it.kind == SignalKind.RESYNC }) return false
        return append(resync)
    }

    @Synchronized
    fun snapshot(): List<HermesSignal> = items.toList()

    @Synchronized
    fun remove(signal: HermesSignal): RemoveResult {
        val next = items.toMutableList()
        // Kind and key must both match, so removing a WAKE leaves a TAP for the same event.
        val removed = next.removeAll { isSameSignal(signal, it) }
        if (!removed) return RemoveResult.ALREADY_ABSENT
        return if (persist(next)) RemoveResult.ACKNOWLEDGED else RemoveResult.PERSISTENCE_FAILED
    }

    /// At capacity, evicts the oldest non-tap entry, or the oldest entry when all are taps.
    private fun dropOldestNonTap(next: MutableList<HermesSignal>) {
        if (next.size < capacity) return
        // Example: at capacity 32 with the first non-tap at index 3, index 3 is removed; if every
        // entry is a tap, index 0 goes.
        val drop = next.indexOfFirst { it.kind != SignalKind.TAP }.takeIf { it >= 0 } ?: 0
        next.removeAt(drop)
    }

    companion object {
        fun isSameSignal(signal: HermesSignal, candidate: HermesSignal): Boolean =
            candidate.kind == signal.kind && candidate.toKey() == signal.toKey()
    }
}
