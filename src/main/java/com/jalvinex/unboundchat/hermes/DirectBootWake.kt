/*
 * Android side of Direct Boot recovery. It implements RecoveryPort with device-protected
 * preferences, NotificationManager, a dynamically registered ACTION_USER_UNLOCKED receiver and
 * WorkManager. A locked wake goes through runPayloadGuarded into DirectBootRecovery.recover, which
 * commits pending, registers UserUnlockedReceiver and posts a notice. The unlock broadcast then
 * runs recoverDirectBoot on a background thread and waits briefly for the unique work to be
 * accepted. The guarded entry points and the receiver and future fields are synchronized on the
 * lock shared with PreviewHelper, and exceptions there are counted through WakeCounter instead of
 * propagating.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.UserManager
import android.util.Log
import androidx.startup.AppInitializer
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.jalvinex.unboundchat.R
import app.preview.ChannelCompat
import app.preview.ChannelHelper
import app.preview.HermesSignal
import app.preview.NotificationBuilderCompat
import app.preview.PreviewHelper
import app.preview.SignalKind
import app.preview.WakeCounter
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object DirectBootWake {
    /**
     * A getter, so each access reads PreviewHelper.lock and this object shares one monitor with
     * that class.
     */
    private val lock get() = PreviewHelper.lock
    /**
     * Non-null while a receiver is registered; registerUnlockReceiver uses it to avoid a second
     * registration.
     */
    private var unlockReceiver: BroadcastReceiver? = null
    /**
     * Last unique-work enqueue result. It is written by enqueueRecovery under runGuarded's lock,
     * and awaitRecovery blocks on it.
     */
    private var recoveryFuture: Future<*>? = null

    private class UserUnlockedReceiver(
        private val appContext: Context,
    ) : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            if (intent.action != Intent.ACTION_USER_UNLOCKED) return
            // Recovery starts first, so a failure to unregister, which is only counted as FAILED,
            // cannot stop it.
            receiveAsync(this, context)
            try {
                appContext.unregisterReceiver(this)
            } catch (e: RuntimeException) {
                WakeCounter.countNative(context, DirectBootRecovery.FAILED)
            }
            // Cleared even when unregistering threw, so a later registerUnlockReceiver call can
            // arm a fresh receiver.
            synchronized(lock) { unlockReceiver = null }
        }
    }

    fun isUserUnlocked(context: Context): Boolean =
        context.getSystemService(UserManager::class.java)!!.isUserUnlocked

    /** Preferences kept in device protected storage so they stay readable before the first unlock. */
    fun directBootPreferences(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences("hermes_direct_boot", Context.MODE_PRIVATE)

    fun receiveAsync(
        receiver: BroadcastReceiver,
        context: Context,
    ) {
        // goAsync keeps the broadcast open past onReceive. awaitRecovery finishes it in a finally
        // block, on success, timeout and error alike.
        val result = receiver.goAsync()
        Thread { awaitRecovery(context, result) }.start()
    }

    /** Runs the recovery and waits briefly for the queued work before finishing the broadcast. */
    private fun awaitRecovery(
        context: Context,
        result: BroadcastReceiver.PendingResult,
    ) {
        try {
            recoverDirectBoot(context.applicationContext)
            val future = synchronized(lock) { recoveryFuture }
            // The future is null when nothing has been enqueued in this process, and then there is
            // no wait. Otherwise, a result that is not ready within 5 seconds is counted as
            // direct_boot_recovery_timed_out.
            future?.get(5, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            WakeCounter.countNative(context, "direct_boot_recovery_timed_out")
        } catch (e: Exception) {
            WakeCounter.countNative(context, DirectBootRecovery.FAILED)
        } finally {
            result.finish()
        }
    }

    /**
     * Always returns false, which runGuarded passes back as recoverDirectBoot's result.
     */
    private fun enqueuePendingRecovery(context: Context): Boolean {
        // WorkManager is initialized only once the user is unlocked, before enqueueGuarded can
        // enqueue work.
        if (isUserUnlocked(context)) workComponentOf(context)
        DirectBootRecovery(AndroidDirectBootRecoveryPort(context)).enqueueGuarded()
        return false
    }

    /**
     * registerUnlockReceiver returns early when already registered or unlocked; false is only the
     * runGuarded result.
     */
    private fun registerIfLocked(context: Context): Boolean {
        registerUnlockReceiver(context)
        return false
    }

    fun registerGuarded(context: Context) {
        runGuarded(context) { registerIfLocked(context) }
    }

    fun cancelGuarded(context: Context): Boolean =
        runGuarded(
            context,
        ) {
            DirectBootRecovery(AndroidDirectBootRecoveryPort(context)).cancelRecovery()
        }

    /**
     * successValue = true means that after an exception the result is true while still locked and
     * false once unlocked.
     */
    fun runPayloadGuarded(
        context: Context,
        isPayloadValid: () -> Boolean = { true },
    ): Boolean = runGuarded(context, successValue = true) { recoverWithPayload(context, isPayloadValid) }

    private fun recoverWithPayload(
        context: Context,
        isPayloadValid: () -> Boolean,
    ): Boolean {
        // The payload check runs only while locked. When unlocked, isPayloadValid is never evaluated. An
        // invalid payload is counted and still reports true.
        if (!isUserUnlocked(context) && !isPayloadValid()) {
            WakeCounter.countNative(context, "payload_invalid")
            return true
        }
        // Initializes WorkManager before recovery may enqueue. It is skipped while locked, because
        // the check in workComponentOf would throw.
        if (isUserUnlocked(context)) workComponentOf(context)
        return DirectBootRecovery(AndroidDirectBootRecoveryPort(context)).recoverSafely()
    }

    private fun workComponentOf(context: Context): WorkManager {
        // Throws IllegalStateException while locked; the guarded callers count it as FAILED.
        check(isUserUnlocked(context))
        return AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    fun recoverDirectBoot(context: Context): Boolean =
        runGuarded(
            context,
        ) { enqueuePendingRecovery(context) }

    private fun registerUnlockReceiver(context: Context) {
        synchronized(lock) {
            // Returns when a receiver is already armed or the user is already unlocked, so at most
            // one receiver is registered at a time.
            if (unlockReceiver != null) return
            if (isUserUnlocked(context)) return
            val appContext = context.applicationContext
            val receiver = UserUnlockedReceiver(appContext)
            // The flag form is used from Tiramisu on. Older versions use the two-argument call,
            // hence the lint suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    receiver,
                    IntentFilter(Intent.ACTION_USER_UNLOCKED),
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_UNLOCKED))
            }
            unlockReceiver = receiver
            // Covers an unlock between the earlier check and the registration, whose broadcast
            // this receiver would miss. The nested runGuarded takes the same monitor again, and
            // JVM monitors are reentrant.
            if (isUserUnlocked(context)) recoverDirectBoot(context)
        }
    }

    /**
     * Runs the block under the shared lock and turns any Exception into a FAILED count and a log
     * line. With the default successValue, the result after a failure is always false. With
     * runPayloadGuarded's true, a failure while locked returns true and a failure once unlocked
     * returns false.
     */
    private fun runGuarded(
        context: Context,
        successValue: Boolean = false,
        block: () -> Boolean,
    ): Boolean =
        synchronized(lock) {
            try {
                block()
            } catch (e: Exception) {
                WakeCounter.countNative(context, DirectBootRecovery.FAILED)
                Log.w("HermesWake", "wake.direct_boot.failed errorType=Exception")
                successValue && !isUserUnlocked(context)
            }
        }

    internal class AndroidDirectBootRecoveryPort(private val context: Context) :
        DirectBootRecovery.RecoveryPort {
        /**
         * Re-read on each access from device-protected storage, which stays readable before the
         * first unlock.
         */
        val preferences: SharedPreferences
            get() = directBootPreferences(context)
        val notificationManager: NotificationManager
            get() = context.getSystemService(NotificationManager::class.java)!!

        override fun isPending(): Boolean = preferences.getBoolean("pending", false)

        /**
         * commit writes synchronously, so the flag is stored before the receiver is armed. check
         * throws when the write fails, and that exception reaches the caller's catch.
         */
        override fun setPending(value: Boolean) = check(
            preferences.edit().putBoolean("pending", value).commit(),
        )

        override fun isUserUnlocked(): Boolean = DirectBootWake.isUserUnlocked(context)

        /**
         * For example, with notifications enabled but the hermes_wake channel at IMPORTANCE_NONE,
         * the result is false. A missing channel yields a null importance, which is not
         * IMPORTANCE_NONE, so the result is true.
         */
        override fun canNotify(): Boolean {
            if (!notificationManager.areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return notificationManager.getNotificationChannel("hermes_wake")
                    ?.importance != NotificationManager.IMPORTANCE_NONE
            }
            return true
        }

        override fun ensureUnlockReceiver() = registerGuarded(context)

        override fun enqueueRecovery() {
            val signals = HermesFcmDispatcher.signalStore(context)
            // Passes when a resync was newly queued or a RESYNC is already in the snapshot, so a
            // repeat call does not fail on the duplicate.
            check(signals.enqueueResync() || signals.snapshot().any { it.kind == SignalKind.RESYNC })
            val request =
                OneTimeWorkRequestBuilder<HermesDirectBootRecoveryWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    ).build()
            // With KEEP, an unfinished hermes_direct_boot work stays in place and this request is
            // ignored.
            val result =
                workComponentOf(context)
                    .enqueueUniqueWork("hermes_direct_boot", ExistingWorkPolicy.KEEP, request)
                    .result
            recoveryFuture = result
            // The executor runs the listener on the completing thread, and it counts FAILED only
            // when the enqueue operation itself failed.
            result.addListener(
                {
                    try {
                        result.get()
                    } catch (e: Exception) {
                        WakeCounter.countNative(context, DirectBootRecovery.FAILED)
                    }
                },
                { it.run() },
            )
            HermesFcmDispatcher.emit(HermesSignal(SignalKind.RESYNC).toTransportMap())
        }

        override fun postNotice() {
            ChannelHelper.ensureChannel(context)
            val intent =
                Intent(Intent.ACTION_MAIN)
                    .setClassName(context, "com.jalvinex.unboundchat.MainActivity")
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    )
            // The fixed request code 1 together with FLAG_UPDATE_CURRENT reuses one PendingIntent
            // across repeated notices. FLAG_IMMUTABLE is required on recent Android versions.
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ChannelCompat.channelId()
                    NotificationBuilderCompat.create(context, "hermes_wake")
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(context)
                }
            // Reposting under the same tag and id replaces the notice without alerting again.
            // Public visibility shows its text on the lock screen.
            val notification =
                builder
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(
                        context.applicationInfo.loadLabel(context.packageManager),
                    ).setContentText(
                        context.getString(R.string.hermes_direct_boot_recovery_pending),
                    ).setContentIntent(pendingIntent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build()
            // The tag and id pair must match cancel() below, or cancelRecovery would leave the
            // notice up.
            notificationManager.notify("hermes_direct_boot", 1, notification)
        }

        override fun cancel() {
            notificationManager.cancel("hermes_direct_boot", 1)
        }

        override fun record(reason: String) = WakeCounter.countNative(context, reason)
    }
}
