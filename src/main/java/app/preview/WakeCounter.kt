/*
 * Counts wake reasons as a JSON object mapping each reason to {count, timestampMs}, stored under
 * one key. `countNative` writes to the preferences from DirectBootWake, and `countPreview` writes
 * to the app's preview preferences. Each count is a read, increment and commit done under the
 * shared PreviewLock. `drainCounters` turns the stored counters into outcome maps and clears the
 * key, returning them only when the clear commits.
 */
package app.preview

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jalvinex.unboundchat.hermes.DirectBootWake
import org.json.JSONException
import org.json.JSONObject

object WakeCounter {
    private const val TAG = "HermesWake"
    private const val KEY = "native_wake_counts"
    private const val PREFS = "hermes_notification_preview"

    // Largest integer a JavaScript number holds exactly (2^53 - 1).
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

    /**
     * `increment` rejects names outside this set, and `buildEntries` reports only these, so stored
     * keys with other names are skipped on drain.
     */
    val knownReasons = setOf(
        "outbox_schedule_failed", "outbox_device_locked", "outbox_worker_started",
        "outbox_engine_failed", "outbox_worker_timed_out", "outbox_worker_ok",
        "outbox_worker_retry", "outbox_worker_interrupted", "payload_invalid",
        "binding_unknown", "context_empty", "app_foreground", "tap_persisted",
        "tap_persistence_failed", "channel_disabled", "posted", "duplicate",
        "server_alert", "notification_failed", "direct_boot_received",
        "direct_boot_posted", "direct_boot_cancelled", "direct_boot_failed",
        "direct_boot_recovery_started", "direct_boot_recovery_ok",
        "direct_boot_recovery_failed", "direct_boot_recovery_timed_out"
    )

    /**
     * Same storage steps as `countPreview`, but against the DirectBootWake preferences.
     */
    fun countNative(context: Context, reason: String) = synchronized(PreviewLock.lock()) {
        val preferences = DirectBootWake.directBootPreferences(context)
        storeCount(preferences, reason)
    }

    fun countPreview(context: Context, reason: String) = synchronized(PreviewLock.lock()) {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        storeCount(preferences, reason)
    }

    fun drainCounters(preferences: SharedPreferences): List<Map<String, Any>> =
        synchronized(PreviewLock.lock()) {
            // Entries are built before the remove, so the list reflects exactly what is being
            // cleared.
            val entries = buildEntries(readCounters(preferences))
            val committed = try {
                preferences.edit().remove(KEY).commit()
            } catch (_: RuntimeException) {
                Log.w(TAG, "wake.counter_drain.failed errorType=RuntimeException")
                false
            }
            if (!committed) Log.w(TAG, "wake.counter_drain.failed")
            // On a failed commit nothing is returned and the counters stay for a later drain.
            if (committed) entries else emptyList()
        }

    fun readCounters(preferences: SharedPreferences): JSONObject {
        return try {
            val raw = preferences.getString(KEY, "{}") ?: "{}"
            // Text over 4096 characters reads as empty, so the next store overwrites it with a
            // fresh object and prior counts are lost.
            if (raw.length > 4096) {
                Log.w(TAG, "wake.counter_read.failed reason=oversize")
                JSONObject()
            } else JSONObject(raw)
        } catch (_: RuntimeException) {
            Log.w(TAG, "wake.counter_read.failed errorType=RuntimeException")
            JSONObject()
        } catch (_: JSONException) {
            Log.w(TAG, "wake.counter_read.failed errorType=JSONException")
            JSONObject()
        }
    }

    fun increment(counters: JSONObject, reason: String, timestampMs: Long) {
        // An unknown reason throws IllegalArgumentException. `storeCount` does not catch it, so
        // `countNative`/`countPreview` throw before anything is written.
        require(reason in knownReasons)
        val previous = counters.optJSONObject(reason)
        // A stored count is clamped first: -5 becomes 0, giving a new count of 1, and a count
        // already at the maximum stays there.
        val count = (previous?.optLong("count", 0L) ?: 0L).coerceIn(0L, MAX_SAFE_INTEGER)
        counters.put(
            reason,
            JSONObject()
                .put("count", (count + 1L).coerceAtMost(MAX_SAFE_INTEGER))
                .put("timestampMs", timestampMs.coerceIn(0L, MAX_SAFE_INTEGER))
        )
    }

    private fun buildEntries(counters: JSONObject): List<Map<String, Any>> {
        val entries = mutableListOf<Map<String, Any>>()
        for (reason in knownReasons) {
            val entry = counters.optJSONObject(reason)
            val count = entry?.optLong("count", 0L) ?: 0L
            // A missing timestamp defaults to -1, which fails the range check below.
            val timestampMs = entry?.optLong("timestampMs", -1L) ?: -1L
            // Entries with count 0 or a timestamp outside 0..2^53-1 are dropped, and the output
            // follows the insertion order of `knownReasons`.
            val validEntry = count in 1L..MAX_SAFE_INTEGER &&
                timestampMs in 0L..MAX_SAFE_INTEGER
            val payload = if (validEntry) {
                mutableMapOf<String, Any>(
                    "outcome" to "native_wake",
                    "reason" to reason,
                    "count" to count,
                    "timestampMs" to timestampMs
                )
            } else {
                null
            }
            if (payload != null) entries.add(payload)
        }
        return entries
    }

    /**
     * Because `readCounters` falls back to an empty object on unreadable data, a store after
     * corruption restarts every count at 1.
     */
    private fun storeCount(preferences: SharedPreferences, reason: String) {
        val counters = readCounters(preferences)
        increment(counters, reason, System.currentTimeMillis())
        val committed = try {
            preferences.edit().putString(KEY, counters.toString()).commit()
        } catch (_: RuntimeException) {
            Log.w(TAG, "wake.counter_store.failed errorType=RuntimeException")
            false
        }
        if (!committed) Log.w(TAG, "wake.counter_store.failed")
    }
}
