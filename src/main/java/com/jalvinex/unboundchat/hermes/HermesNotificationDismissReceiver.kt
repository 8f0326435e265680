/*
 * Reacts to the dismiss broadcast by rebuilding the relay event from the intent's string extras,
 * parsing it and asking PreviewNotifier to dismiss the matching notification. The e2e flag comes
 * only from the marker extra, never from the parsed payload.
 */
package com.jalvinex.unboundchat.hermes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.preview.PreviewNotifier

class HermesNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.jalvinex.unboundchat.hermes.DISMISS_EVENT") return
        val bundle = intent.extras ?: return
        val e2e = bundle.getString("hermes_fcm_signal") == "e2e_v1"
        val payload = buildMap<String, String> {
            for (key in bundle.keySet()) {
                // The end-to-end marker is not part of the relay event itself.
                if (e2e && key == "hermes_fcm_signal") continue
                // buildMap is inline, so this return exits onReceive itself; a single non-string
                // extra cancels the whole dismissal.
                val value = bundle.getString(key) ?: return
                put(key, value)
            }
        }
        // A payload that does not parse dismisses nothing.
        val dismiss = HermesEventParser.parseRelayEvent(payload)?.copy(e2e = e2e) ?: return
        PreviewNotifier(context).dismiss(dismiss)
    }

    companion object
}
