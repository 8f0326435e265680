/*
 * Decides whether a push data map is a server alert, validates it, and hands it to a WorkManager
 * job. `handle` returns false only when the payload does not declare itself an alert. Once it
 * does, the result is true whether the alert is suppressed, scheduled, or fails to schedule, and
 * each case is recorded through ServerAlertOutcomes.
 */
package app.preview

import android.content.Context
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.jalvinex.unboundchat.hermes.ServerAlertWorker

object ServerAlertRouter {
    fun handle(context: Context, data: Map<String, String>, earlyWindow: Boolean): Boolean {
        val declaredAlert = data["kind"] == "server_alert" ||
            data["event"] in setOf("server_offline", "server_recovered", "server_outage_summary")
        if (!declaredAlert) return false
        ServerAlertOutcomes.recordOutcome(context, "received")
        // The key set must match exactly: binding, event and time, plus kind only when present.
        // Any extra key makes the payload invalid.
        val requiredKeys = setOf("binding", "event", "time") +
            if (data.containsKey("kind")) setOf("kind") else emptySet()
        // The pattern allows at most 16 digits with no leading zero, so toLongOrNull cannot
        // overflow. For example, "0123" is rejected, while "9007199254740992" passes here but
        // fails the bound below.
        val time = data["time"]?.takeIf { it.matches(Regex("^(0|[1-9][0-9]{0,15})$")) }?.toLongOrNull()
        val valid = data.keys == requiredKeys &&
            (data["kind"] == null || data["kind"] == "server_alert") &&
            data["binding"]?.matches(Regex("^gw-[A-Za-z0-9_-]{1,80}$")) == true &&
            data["event"] in setOf("server_offline", "server_recovered", "server_outage_summary") &&
            time != null && time <= 9_007_199_254_740_991L
        if (!valid) {
            ServerAlertOutcomes.recordOutcome(context, "suppressed", "invalid_payload")
            return true
        }
        try {
            val input = Data.Builder().apply {
                data.forEach { (key, value) -> putString(key, value) }
            }.build()
            val request = OneTimeWorkRequest.Builder(ServerAlertWorker::class.java).apply {
                setInputData(input)
                // Expedited only on API 31 and above with `earlyWindow`; when expedited quota is
                // exhausted the request runs as ordinary work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && earlyWindow) {
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }.build()
            // One unique name with APPEND_OR_REPLACE chains alerts to run in order. If the
            // existing chain failed or was cancelled, the new request replaces it instead of
            // inheriting that state.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "server-alert-delivery",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request
                )
        } catch (_: Exception) {
            ServerAlertOutcomes.recordOutcome(context, "failed", "schedule_unavailable")
        }
        return true
    }
}
