/*
 * Checks component, action and marker in that order and returns null on the first mismatch, then
 * passes every other extra to HermesEventParser.
 */
package app.preview

import com.jalvinex.unboundchat.hermes.HermesEventParser

/**
 * Reads the tap intent that NotificationPoster builds back into a TAP signal: the
 * HermesNotificationTap component, the OPEN_EVENT action, the "1" marker and exactly the relay
 * event fields as extras. Anything else gives null.
 */
internal object SignalParser {
    fun parse(component: String?, action: String?, extras: Map<String, String?>): HermesSignal? {
        if (component != "com.jalvinex.unboundchat.HermesNotificationTap") return null
        if (action != "com.jalvinex.unboundchat.hermes.OPEN_EVENT") return null
        if (extras["hermes_fcm_signal"] != "1") return null
        // The return null here leaves parse, so a null extra rejects the intent.
        val fields = buildMap<String, String> {
            for ((key, value) in extras) if (key != "hermes_fcm_signal") put(key, value ?: return null)
        }
        // A null from parseRelayEvent passes straight through; otherwise kind becomes TAP,
        // whatever the fields parsed as.
        return HermesEventParser.parseRelayEvent(fields)?.copy(kind = SignalKind.TAP)
    }
}
