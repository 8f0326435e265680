/*
 * Keeps one HermesSession per application object and routes preview work through it. A privacy
 * change runs under PreviewHelper.lock: it compares the session's scope before and after the
 * action, renews the generation and cancels the notifications the new scope no longer covers. A
 * delivered wake first passes NotificationGate's newest check. Then, while previews are allowed,
 * it becomes unique WorkManager work keyed by its signal.
 */
package app.preview

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.jalvinex.unboundchat.hermes.HermesPreviewWorker
import com.jalvinex.unboundchat.hermes.HermesSession
import com.jalvinex.unboundchat.hermes.NotificationGate

/**
 * Holds the process's preview store, records what Dart drains, and runs the paths that change what
 * previews may show or that start preview work.
 */
internal object DiagnosticsRecorder {
    /**
     * Replaced whenever sessionFor sees a different application object; it is read and written
     * only inside the synchronized sessionFor.
     */
    private var cached: Pair<Context, HermesSession>? = null

    @Synchronized
    fun sessionFor(context: Context): HermesSession {
        val application = context.applicationContext
        // Compared by identity, so only the very same application object reuses the cached
        // session.
        cached?.takeIf { it.first === application }?.let { return it.second }
        return HermesSession(application).also { cached = application to it }
    }

    fun store(context: Context): HermesSession = sessionFor(context)

    /** Records an outcome with its reason; drainPreviewOutcomes hands it to Dart. */
    fun forContext(context: Context): HermesSession = sessionFor(context)

    /**
     * Runs a store action that may narrow what previews show. When the store's scope changed, work
     * and claims from before are invalidated and the notifications it no longer covers are removed.
     */
    fun applyPreviewPrivacy(context: Context, action: (HermesSession) -> Boolean): Boolean =
        synchronized(PreviewHelper.lock) {
            val session = store(context)
            val before = session.scope()
            // A false action leaves the generation and the notifications as they are.
            if (!action(session)) return@synchronized false
            val after = session.scope()
            if (before == after) return@synchronized true
            // If the renewal does not commit, no notification is cancelled and the call returns
            // false.
            if (!session.renew(before, after)) return@synchronized false
            val notifier = PreviewNotifier(context)
            // When only gateways or credentials went away, only their notifications go.
            if (before.copy(gateways = after.gateways, credentials = after.credentials) == after) {
                // Example: gateways and credentials go from {a, b} to {a}, with account, owner and
                // allowed unchanged, so the copy equals after and only b is cancelled; an added
                // gateway cancels nothing, and a flip of allowed cancels all.
                notifier.cancelGateways((before.gateways - after.gateways) + (before.credentials - after.credentials))
            } else {
                // The if-else is the block's last expression, so the result of whichever cancel
                // call runs is what applyPreviewPrivacy returns.
                notifier.cancelAll()
            }
        }

    /** Stores the context of the owning lifetime: its gateways and whether previews are on. */
    fun saveContext(context: Context, account: String?, gateways: List<String>, enabled: Boolean): Boolean =
        applyPreviewPrivacy(context) {
            // A null ownerLifetime keeps any stored owner, because storeContext writes the owner
            // only when one is given.
            it.storeContext(account = account, ownerLifetime = null, gateways = gateways, enabled = enabled, terminal = false)
        }

    /**
     * A received wake that is the newest of its notification is posted generically, then its
     * preview work is enqueued while previews may show; an older or repeated one does neither.
     */
    fun deliver(context: Context, signal: HermesSignal, highPriority: Boolean, post: () -> Unit) {
        val session = sessionFor(context)
        NotificationGate.dispatchIfNewest(signal, session::markRecovered, post) {
            // vetoAllows is read when the gate runs this block, so a privacy change committed
            // before that stops the enqueue.
            if (session.vetoAllows()) enqueuePreview(context, session, signal, highPriority)
        }
    }

    /**
     * The unique name below is built from the signal key alone, with no generation, so wakes of
     * one notification share it across privacy changes.
     */
    private fun enqueuePreview(context: Context, session: HermesSession, signal: HermesSignal, highPriority: Boolean) {
        // The current generation travels with the work; renew replaces it on a privacy change, so
        // it names the scope the work was queued under.
        val input = Data.Builder()
            .putAll(signal.toEventFields())
            .putString("generation", session.generation)
            .putLong("receivedAt", System.currentTimeMillis())
            .putBoolean("e2e_v1", signal.e2e)
            .build()
        // The work waits for any connected network before it runs.
        val request = OneTimeWorkRequestBuilder<HermesPreviewWorker>()
            .setInputData(input)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .apply {
                // Expedited only from Android 12 for a high-priority message; out of quota it runs
                // as ordinary work.
                if (highPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .build()
        // A newer wake of the same notification replaces the work of the older one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("hermes_preview:${SignalKeys.signalKey(signal)}", ExistingWorkPolicy.REPLACE, request)
    }
}
