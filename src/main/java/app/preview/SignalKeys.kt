/*
 * Builds a string key and its hash from a signal's gateway and channel IDs.
 */
package app.preview

internal object SignalKeys {
    fun hashSignal(signal: HermesSignal): Int = signalKey(signal).hashCode()

    fun signalKey(signal: HermesSignal): String =
        "hermes:${requireNotNull(signal.gatewayId).length}:${requireNotNull(signal.gatewayId)}${signal.channelId}"
}
