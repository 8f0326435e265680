/*
 * Runs one engine's boot and teardown on a main queue supplied as postMain, and uses an Admission
 * so that only one session claims an engine at a time. scheduleBoot claims admission and posts
 * boot. boot creates the engine and starts it with dispatch and complete callbacks, which stop
 * acting once the session is abandoned, destroyed or finished. Waiting threads get results through
 * two latches: bootLatch is released by complete, a refused claim or post, or abandon, and
 * destroyLatch by destroy or a refused post. A teardown failure is stored in failure and rethrown
 * by awaitDestroyed.
 */
package com.jalvinex.unboundchat.schedule

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One schedule-engine lifecycle. Boot and teardown are handed to the main queue
 * through [postMain]; [admission] lets at most one session hold an engine at a time.
 */
class ScheduleSession(
    private val postMain: (() -> Unit) -> Boolean,
    private val createEngine: () -> ScheduleEngine,
    private val reportFailure: (String) -> Unit,
    private val admission: Admission,
) {
    companion object {
        /** Admission shared by sessions in this process. */
        val defaultAdmission = Admission()
    }

    /** Admits at most one session at a time. */
    class Admission {
        /**
         * The session that holds the claim, or null when the claim is free.
         */
        private var session: ScheduleSession? = null
        @Synchronized fun tryClaim(candidate: ScheduleSession): Boolean {
            val current = session
            // Claiming again as the holder succeeds, so repeated calls by the same session are
            // harmless; any other session is refused until the holder releases.
            if (current != null && current !== candidate) return false
            session = candidate
            return true
        }

        @Synchronized fun release(candidate: ScheduleSession) {
            // Only the holder can clear the claim, so a release from a session that was refused
            // leaves another session's claim in place.
            if (session === candidate) session = null
        }
    }

    interface ScheduleEngine {
        fun isRetired(): Boolean

        fun start(dispatch: (() -> Unit) -> Boolean, complete: (Boolean) -> Unit)

        fun destroy()
    }

    private var destroyed = false
    private var admitted = false
    /**
     * Set by the first complete call; after it, dispatch and complete do nothing, so the first
     * completion result is the one kept.
     */
    private var finished = false
    /**
     * Result of the first complete call, read by isReady and awaitBooted.
     */
    private var booted = false
    private var engine: ScheduleEngine? = null
    @Volatile
    private var failure: Throwable? = null
    /**
     * Volatile because abandon writes it without taking lock.
     */
    @Volatile
    private var abandoned = false
    private val lock = Any()
    private val bootLatch = CountDownLatch(1)
    private val destroyLatch = CountDownLatch(1)

    /**
     * Makes scheduleDestroy post teardown only once, however many times it is called.
     */
    private val posted = AtomicBoolean(false)

    private fun boot() {
        synchronized(lock) {
            // Checked before creating the engine, so a session abandoned or destroyed while boot
            // waited in the queue never creates one.
            if (abandoned || destroyed) return
        }
        try {
            val created = createEngine()
            // Stored before the start check, so a destroy that runs after this point finds the
            // engine and destroys it.
            synchronized(lock) { engine = created }
            // Rechecked because createEngine runs outside lock; if the session was destroyed
            // meanwhile, the engine is kept for destroy but never started.
            val start = synchronized(lock) { !abandoned && !destroyed }
            if (start) {
                created.start({ block -> dispatch(block) }, { ok -> complete(ok) })
            }
        } catch (e: Exception) {
            // An exception from either createEngine or start finishes boot as failed, which
            // releases bootLatch with booted false.
            reportFailure("engine_boot_failed")
            complete(false)
        }
    }

    private fun dispatch(block: () -> Unit): Boolean {
        synchronized(lock) {
            if (abandoned || destroyed || finished) return false
            // The block runs while holding lock, so it cannot interleave with complete or with
            // destroy setting its flag.
            block()
            return true
        }
    }

    private fun complete(success: Boolean) {
        synchronized(lock) {
            if (abandoned || destroyed || finished) return
            finished = true
            booted = success
            bootLatch.countDown()
        }
    }

    private fun destroy() {
        val current: ScheduleEngine?
        synchronized(lock) {
            // Set first so that later dispatch and complete calls are refused; the engine is then
            // taken out and destroyed outside lock.
            destroyed = true
            current = engine
        }
        try {
            current?.destroy()
            // Teardown counts as successful only if the engine reports itself retired after
            // destroy; otherwise the catch path runs with the engine reference and the admission
            // claim still held.
            if (current != null && !current.isRetired()) {
                throw IllegalStateException("schedule_native_retirement_unproved")
            }
            synchronized(lock) { engine = null }
            // Released only after retirement is shown, so until then tryClaim from any other
            // session keeps failing.
            admission.release(this)
        } catch (e: Exception) {
            reportFailure("engine_destroy_failed")
            synchronized(lock) { failure = e }
        } finally {
            // Runs on both success and failure, so awaitDestroyed always returns or throws once
            // destroy has run.
            destroyLatch.countDown()
        }
    }

    fun scheduleDestroy() {
        // Posts teardown to the main queue at most once; if the post is refused, the
        // destroy latch still completes with a failure so waiters do not block forever.
        if (posted.compareAndSet(false, true) && !postMain { destroy() }) {
            failure = IllegalStateException("schedule_main_queue_unavailable")
            destroyLatch.countDown()
        }
    }

    fun scheduleBoot() {
        synchronized(lock) {
            // The admitted flag turns repeated scheduleBoot calls into no-ops.
            if (abandoned || destroyed || admitted) return
            if (!admission.tryClaim(this)) {
                // A refused claim marks the session abandoned and releases bootLatch, so
                // awaitBooted returns false at once.
                abandoned = true
                bootLatch.countDown()
                reportFailure("schedule_engine_quarantined")
                return
            }
            admitted = true
            // A refused main-queue handoff undoes the admission and completes both latches.
            if (!postMain { boot() }) {
                abandoned = true
                bootLatch.countDown()
                failure = IllegalStateException("schedule_main_queue_unavailable")
                admission.release(this)
                destroyLatch.countDown()
            }
        }
    }

    fun abandon() {
        // Written outside lock; releasing bootLatch lets awaitBooted waiters return false, and
        // teardown is then posted.
        abandoned = true
        bootLatch.countDown()
        scheduleDestroy()
    }

    fun isReady(): Boolean {
        // True only after a successful first complete and while the session is not abandoned.
        return synchronized(lock) { booted && !abandoned }
    }

    fun awaitDestroyed() {
        var interrupted = false
        // Waits for teardown without giving up on interruption, rethrows its failure,
        // and restores the interrupt flag afterwards.
        while (true) {
            try {
                destroyLatch.await()
                break
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
        try {
            val error = synchronized(lock) { failure }
            // The stored Throwable is thrown as is, whether it came from destroy or from a refused
            // post.
            if (error != null) throw error
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    fun awaitBooted(timeout: Long, unit: TimeUnit): Boolean {
        val awaited = bootLatch.await(timeout, unit)
        // On timeout the session gives up and posts teardown, so any later completion is ignored.
        // For example, awaitBooted(5, SECONDS) with no completion returns false after 5 s.
        if (!awaited) abandon()
        return synchronized(lock) { awaited && booted && !abandoned }
    }
}
