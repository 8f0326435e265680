/*
 * Decides what to do with a wake depending on whether the user has unlocked the device. While
 * locked, it marks recovery as pending, arms an unlock receiver and posts a notice. Once unlocked,
 * it enqueues the pending recovery or cancels it. Every platform effect goes through RecoveryPort,
 * and the pending flag the port stores is the only state carried from the locked calls to the
 * unlocked ones. The guarded entry points record a RuntimeException with the FAILED reason instead
 * of rethrowing it.
 */
package com.jalvinex.unboundchat.hermes

internal class DirectBootRecovery internal constructor(
    private val port: RecoveryPort,
) {
    /**
     * Groups storage, lock state, notification, receiver and scheduling effects so the decision
     * logic runs against any implementation.
     */
    interface RecoveryPort {
        fun isPending(): Boolean

        fun setPending(value: Boolean)

        fun isUserUnlocked(): Boolean

        fun canNotify(): Boolean

        fun ensureUnlockReceiver()

        fun enqueueRecovery()

        fun postNotice()

        fun cancel()

        fun record(reason: String)
    }

    /**
     * On a RuntimeException it records FAILED. If the device is already unlocked, it still tries
     * to enqueue pending work and returns false. While still locked it returns true, matching
     * recover's result on the locked path.
     */
    fun recoverSafely(): Boolean =
        try {
            recover()
        } catch (e: RuntimeException) {
            port.record(FAILED)
            if (port.isUserUnlocked()) {
                runGuarded { enqueueIfPending() }
                false
            } else {
                true
            }
        }

    /**
     * Returns false on the unlocked path, where only pending work is enqueued, and true on the
     * locked path. The pending flag is set before the receiver is registered, so an unlock that
     * fires right after registration already sees it.
     */
    fun recover(): Boolean {
        if (port.isUserUnlocked()) {
            runGuarded { enqueueIfPending() }
            return false
        }
        // record counts every event, including ones that are not failures.
        port.record(RECEIVED)
        port.setPending(true)
        port.ensureUnlockReceiver()
        if (!port.canNotify()) {
            port.record(
                CHANNEL_DISABLED,
            )
            // The user may have unlocked while the steps above ran, and the broadcast may already
            // have passed. Rechecking here enqueues the work without waiting for it.
            if (port.isUserUnlocked()) runGuarded { enqueueIfPending() }
            return true
        }
        port.postNotice()
        port.record(POSTED)
        if (port.isUserUnlocked()) runGuarded { enqueueIfPending() }
        return true
    }

    fun enqueueGuarded() = runGuarded { enqueueIfPending() }

    /**
     * Returns false while locked, leaving the pending state and notice in place. Once unlocked, it
     * removes the notice, records the cancel and clears pending. It returns true even when nothing
     * was pending.
     */
    fun cancelRecovery(): Boolean {
        try {
            if (!port.isUserUnlocked()) return false
            if (port.isPending()) {
                port.cancel()
                port.record(
                    RECOVERY_CANCELLED,
                )
                port.setPending(false)
            }
            return true
        } catch (e: RuntimeException) {
            port.record(FAILED)
            return false
        }
    }

    /**
     * Rechecks both conditions at call time, so every caller can invoke it from any state without
     * a separate check.
     */
    private fun enqueueIfPending() {
        if (!port.isUserUnlocked() || !port.isPending()) return
        port.enqueueRecovery()
    }

    private fun runGuarded(block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            port.record(FAILED)
        }
    }

    companion object RecoveryReasons {
        /** Tests whether [data] is a parseable Hermes signal or relay event. */
        fun isRecoverable(data: Map<String, String>): Boolean =
            HermesE2eWake.parseWake(data) != null ||
                HermesEventParser.parseRelayEvent(data) != null

        /** Maps a preview [outcome] to the Direct Boot failure reason. */
        fun reasonFor(outcome: String): String =
            if (outcome == OUTCOME_TIMEOUT) {
                DIRECT_BOOT_RECOVERY_TIMED_OUT
            } else {
                DIRECT_BOOT_RECOVERY_FAILED
            }

        /**
         * FAILED is the only public reason; DirectBootWake counts its own failures with it.
         */
        const val FAILED = "direct_boot_failed"
        private const val RECEIVED = "direct_boot_received"
        private const val POSTED = "direct_boot_posted"
        private const val CHANNEL_DISABLED = "channel_disabled"
        private const val RECOVERY_CANCELLED = "direct_boot_cancelled"
        private const val OUTCOME_TIMEOUT = "timeout"
        private const val DIRECT_BOOT_RECOVERY_TIMED_OUT = "direct_boot_recovery_timed_out"
        private const val DIRECT_BOOT_RECOVERY_FAILED = "direct_boot_recovery_failed"
    }
}
