/*
 * Keeps at most one pending delivery per key, polling every 25 ms until content is present,
 * validity lapses or one second passes. submit runs the first check at once and returns a handle
 * that cancels only its own task. settled is called when a submission is rejected, delivered or
 * cancelled. All state is guarded by PreviewHelper.lock.
 */
package app.preview

/**
 * Cancelable preview work with at most one pending task per key.
 * The settled callback runs once after a task is delivered or cancelled.
 */
internal class TaskScheduler(
    private val clock: () -> Long,
    private val schedule: (Runnable, Long) -> Unit,
    private val unschedule: (Runnable) -> Unit,
    private val reportFailure: () -> Unit,
) {
    private data class Pending(val task: Runnable, val settled: () -> Unit)

    private val pending = mutableMapOf<String, Pending>()

    fun cancelIfCurrent(key: String, task: Runnable) { synchronized(PreviewHelper.lock) {
        if (pending[key]?.task === task) cancel(key)
    } }

    fun submit(
        key: String,
        valid: () -> Boolean,
        present: () -> Boolean,
        deliver: () -> Unit,
        settled: () -> Unit,
    ): () -> Unit {
        synchronized(PreviewHelper.lock) {
            val isValid = try {
                valid()
            } catch (_: RuntimeException) {
                reportFailure()
                settled()
                return {}
            }
            if (!isValid) {
                settled()
                return {}
            }
            cancel(key)
            // The check follows cancel(key), so replacing a key never counts against the limit of
            // 50.
            if (pending.size >= 50) {
                settled()
                return {}
            }

            // With clock 5000 the deadline is 6000; a run at or after 6000 cancels instead of
            // polling.
            val deadline = clock() + 1_000L
            lateinit var task: Runnable
            task = Runnable {
                synchronized(PreviewHelper.lock) {
                    // Drops runs of a task that was cancelled or replaced while queued.
                    if (pending[key]?.task !== task) return@Runnable
                    try {
                        if (!valid() || clock() >= deadline) {
                            cancel(key)
                            return@Runnable
                        }
                        if (present()) {
                            // Removed before deliver so the entry is gone even if deliver throws;
                            // finally still calls settled.
                            pending.remove(key)
                            try { deliver() } finally { settled() }
                            return@Runnable
                        }
                        schedule(task, 25L)
                    } catch (_: RuntimeException) {
                        if (pending[key]?.task === task) cancel(key)
                        reportFailure()
                    }
                }
            }
            pending[key] = Pending(task, settled)
            // The first check runs on the caller's thread, so present content is delivered before
            // submit returns.
            task.run()
            return { cancelIfCurrent(key, task) }
        }
    }

    fun cancel(key: String) = synchronized(PreviewHelper.lock) {
        pending.remove(key)?.let {
            unschedule(it.task)
            it.settled()
        }
    }

    fun cancelAll() = synchronized(PreviewHelper.lock) {
        val tasks = pending.values.toList()
        pending.clear()
        tasks.forEach {
            unschedule(it.task)
            it.settled()
        }
    }
}
