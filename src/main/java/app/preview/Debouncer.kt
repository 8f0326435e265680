/*
 * Throttles keyed actions under HermesSync.lock: submit runs an action at once when spacing
 * allows, otherwise parks one task per key scheduled for the earliest allowed time. Settled
 * callbacks fire when an action runs, is dropped or is cancelled.
 */
package app.preview

import kotlin.math.max

// Runs actions at most once per second per key and at least 400 ms apart overall.
internal class Debouncer(
  private val clock: () -> Long,
  private val schedule: (Runnable, Long) -> Unit,
  private val unschedule: (Runnable) -> Unit,
  private val reportFailure: () -> Unit,
) {
  /**
   * Returns null when nothing is pending for the key. Nested calls from submit re-enter the lock,
   * which JVM monitors allow.
   */
  fun cancel(key: String): Unit? = synchronized(HermesSync.lock) {
    val pending = pending.remove(key) ?: return null
    unschedule(pending.task)
    pending.settled()
  }

  fun cancelAll() = synchronized(HermesSync.lock) {
    // Copies the entries before clearing, so unscheduling and settling iterate a list that map
    // changes cannot affect.
    val current = pending.values.toList()
    pending.clear()
    current.forEach { unschedule(it.task); it.settled() }
  }

  /**
   * On a thrown RuntimeException, reports it and returns false; callers then remove and settle the
   * entry.
   */
  private fun trySchedule(key: String, task: Runnable, delay: Long): Boolean = try {
    schedule(task, delay)
    true
  } catch (_: RuntimeException) {
    reportFailure()
    false
  }
  private val pending = linkedMapOf<String, Pending>()
  /**
   * Per-key time of the last run, pruned in submit once 1000 ms old because older times no longer
   * constrain earliestAllowed.
   */
  private val lastTimes = linkedMapOf<String, Long>()

  private data class Pending(val task: Runnable, val settled: () -> Unit)

  private fun isStale(now: Long, entry: Map.Entry<String, Long>): Boolean = now - entry.value >= 1000

  /**
   * Null until the first run, so the 400 ms gap does not apply yet.
   */
  private var lastScheduledAt: Long? = null

  /**
   * Example: the key last ran at 5000 and any key ran at 5800, so the result is max(6000, 6200) =
   * 6200.
   */
  private fun earliestAllowed(key: String): Long = max(
    lastTimes[key]?.plus(1000) ?: Long.MIN_VALUE,
    lastScheduledAt?.plus(400) ?: Long.MIN_VALUE,
  )

  private fun runNow(key: String, action: () -> Unit, now: Long) {
    // Both times are recorded before the action runs, so an action that throws still counts toward
    // spacing.
    lastTimes[key] = now
    lastScheduledAt = now
    try { action() } catch (_: RuntimeException) { reportFailure() }
  }

  fun submit(key: String, settled: () -> Unit, action: () -> Unit) = synchronized(HermesSync.lock) {
    cancel(key)
    val now = clock()
    lastTimes.entries.removeAll { isStale(now, it) }
    if (earliestAllowed(key) <= now) {
      try { runNow(key, action, now) } finally { settled() }
      return@synchronized
    }
    // With 50 tasks already parked, the action is dropped but still settled.
    if (pending.size >= 50) { settled(); return@synchronized }
    val task = object : Runnable {
      override fun run(): Unit = synchronized(HermesSync.lock) {
        // Identity check: a cancelled task, or one replaced by a later submit for this key, exits
        // without running.
        if (pending[key]?.task !== this) return
        val now = clock()
        val allowed = earliestAllowed(key)
        // Another run may have pushed the allowed time later, so the task reschedules itself.
        if (allowed > now) {
          if (!trySchedule(key, this, allowed - now)) pending.remove(key)?.settled()
          return
        }
        pending.remove(key)
        try { runNow(key, action, now) } finally { settled() }
      }
    }
    pending[key] = Pending(task, settled)
    if (!trySchedule(key, task, earliestAllowed(key) - now)) pending.remove(key)?.settled()
  }
}
