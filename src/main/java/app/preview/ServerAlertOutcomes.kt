/*
 * Keeps a bounded log of server-alert outcomes as one JSON array in private SharedPreferences.
 * `recordOutcome` appends an entry and trims the oldest, while `drainOutcomes` returns every entry
 * and clears the key. Both run under one lock, so within this process a drain cannot interleave
 * with an append's read-modify-write.
 */
package app.preview

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object ServerAlertOutcomes {
    private val lock = Any()

    fun recordOutcome(context: Context, outcome: String, reason: String = "none") =
        synchronized(lock) {
            Log.i("ServerAlert", "server_alert.$outcome reason=$reason")
            try {
                val preferences = prefs(context)
                // A missing key reads as an empty array. Stored text that fails to parse throws
                // into the catch, so this outcome is only logged and never stored.
                val entries = JSONArray(preferences.getString(KEY, "[]"))
                entries.put(
                    JSONObject()
                        .put("outcome", outcome)
                        .put("reason", reason)
                        .put("timestampMs", System.currentTimeMillis())
                )
                // Trims oldest first so at most 32 remain; for example, 33 entries after the put
                // lose index 0.
                while (entries.length() > LIMIT) entries.remove(0)
                if (!preferences.edit().putString(KEY, entries.toString()).commit()) {
                    Log.w("ServerAlert", "server_alert.failed reason=diagnostics_unavailable")
                }
            } catch (_: Exception) {
                Log.w("ServerAlert", "server_alert.failed reason=diagnostics_unavailable")
            }
        }

    fun drainOutcomes(context: Context): List<Map<String, Any>> = synchronized(lock) {
        try {
            val preferences = prefs(context)
            val entries = JSONArray(preferences.getString(KEY, "[]"))
            // An entry lacking any field makes `getString`/`getLong` throw. The catch then returns
            // an empty list without clearing the key.
            val outcomes = (0 until entries.length()).map { index ->
                val item = entries.getJSONObject(index)
                mapOf(
                    "outcome" to item.getString("outcome"),
                    "reason" to item.getString("reason"),
                    "timestampMs" to item.getLong("timestampMs")
                )
            }
            // Entries are returned only if the removal commits; on a failed commit they stay
            // stored for a later drain.
            if (preferences.edit().remove(KEY).commit()) outcomes else emptyList()
        } catch (_: Exception) {
            Log.w("ServerAlert", "server_alert.failed reason=diagnostics_unavailable")
            emptyList()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val LIMIT = 32
    private const val KEY = "outcomes"
    private const val PREFS = "server_alert_outcomes"
}
