/*
 * Tracks the operations that keep work busy, which one is active, and up to eight numbered slots
 * an active op can reserve for the current owner. begin activates an op, startSlot reserves a slot
 * for it, and release or releaseSlot end it. begin and release report the op set turning non-empty
 * or empty through onBusyChanged.
 */
package com.jalvinex.unboundchat.hermes

internal class BusyTracker(
  private val now: () -> Long,
  private val onBusyChanged: (Boolean) -> Unit,
) {
  private class Reservation(var op: Any?, var startedAt: Long)
  private val ops = LinkedHashSet<Any>()
  private val slots = LinkedHashMap<Int, Reservation>()
  private var slotCursor = 0
  private var active: Any? = null
  private var lastActivityMillis = 0L
  private var owner: Any? = null
  val isBusy: Boolean get() = ops.isNotEmpty()
  /**
   * begin requires this state: no active op and at most one op still tracked. releaseSlot clears
   * active without removing the op from ops.
   */
  val isIdle: Boolean get() = active == null && ops.size < 2
  fun claimOwner(next: Any) {
    val current = owner
    // Throws IllegalStateException when a different owner, compared by identity, already holds the
    // tracker.
    check(current == null || current === next)
    owner = next
  }
  fun releaseOwner(leaving: Any) {
    if (owner === leaving) owner = null
  }
  fun begin(op: Any) {
    check(isIdle)
    val wasBusy = isBusy
    ops.add(op)
    active = op
    lastActivityMillis = now()
    if (!wasBusy) onBusyChanged(true)
  }
  fun hasPending(op: Any): Boolean = active === op && slots.values.any { it.op === op }
  fun release(op: Any): Int? {
    if (active === op) active = null
    var releasedTag: Int? = null
    // The freed slot keeps its tag with a null op and a fresh timestamp. Its id stays taken until
    // evictStale drops it or releaseSlot reports it as Orphaned.
    slots.forEach { (tag, entry) ->
      if (entry.op === op) {
        entry.op = null
        entry.startedAt = now()
        releasedTag = tag
      }
    }
    if (ops.remove(op) && ops.isEmpty()) onBusyChanged(false)
    return releasedTag
  }
  fun owner(): Any? = owner
  fun snapshotOps(): List<Any> = ops.toList()
  fun drain(): List<Any> {
    val drained = ops.toList()
    ops.clear()
    active = null
    slots.clear()
    owner = null
    return drained
  }
  // Returns the active op once it has been running for at least five minutes.
  fun staleActive(): Any? {
    val current = active ?: return null
    return if (now() - lastActivityMillis < 300_000L) null else current
  }
  sealed interface ReleaseResult {
    data class Live(val op: Any?) : ReleaseResult
    object NotFound : ReleaseResult
    object Orphaned : ReleaseResult
  }
  fun startSlot(op: Any, start: (Any, Int) -> Unit): Boolean {
    check(active === op)
    check(slots.values.none { it.op === op })
    val host = owner ?: return false
    evictStale()
    // Eight slot ids starting at 62391, probed round-robin from the cursor.
    val candidates = (0 until 8).map {
      62391 +
        (slotCursor + it) % 8
    }
    val tag = candidates.firstOrNull { !slots.containsKey(it) } ?: return false
    // Moves the cursor past the chosen id: tag 62391 sets it to 1, so the next search starts at
    // 62392.
    slotCursor = (tag - 62390) % 8
    slots[tag] = Reservation(op, now())
    try {
      start(host, tag)
    } catch (error: Exception) {
      // If start throws, the reservation is undone before rethrowing, so the id is not left held.
      slots.remove(tag)
      throw error
    }
    return true
  }
  // Drops released slots that have been free for at least 30 minutes.
  private fun evictStale() {
    val cutoff = now() - 1_800_000L
    slots.entries.removeAll { it.value.op == null && it.value.startedAt <= cutoff }
  }
  fun releaseSlot(tag: Int): ReleaseResult {
    val entry = slots.remove(tag) ?: return ReleaseResult.NotFound
    val op = entry.op ?: return ReleaseResult.Orphaned
    if (active === op) active = null
    return ReleaseResult.Live(op)
  }
}
