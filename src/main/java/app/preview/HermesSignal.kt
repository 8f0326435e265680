/*
 * Holds a signal and renders it as string-keyed maps or as an identity key. RESYNC signals carry
 * only their type, while other kinds need all five event fields set.
 */
package app.preview

internal data class HermesSignal(
    val kind: SignalKind,
    val eventType: String? = null,
    val gatewayId: String? = null,
    val channelId: String? = null,
    val eventId: String? = null,
    val cursor: Long? = null,
    val eventClass: String? = null,
    val e2e: Boolean = false,
) {
    fun toTransportMap(): Map<String, Any?> {
        if (kind == SignalKind.RESYNC) return mapOf("type" to kind.wireName)
        val item = linkedMapOf<String, Any?>("type" to kind.wireName)
        // event_class is left out here and added back only by toPayloadMap.
        item.putAll(toEventFields().filterKeys { it != "event_class" })
        if (e2e) {
            item["transport"] = "e2e_v1"
        }
        return item
    }

    fun toEventFields(): Map<String, String> {
        if (kind == SignalKind.RESYNC) return emptyMap()
        // requireNotNull throws IllegalArgumentException if any of these five fields is null;
        // cursor is stored as its decimal string.
        return linkedMapOf(
            "event_type" to requireNotNull(eventType),
            "gateway_id" to requireNotNull(gatewayId),
            "channel_id" to requireNotNull(channelId),
            "event_id" to requireNotNull(eventId),
            "cursor" to requireNotNull(cursor).toString(),
        ).apply { eventClass?.let { put("event_class", it) } }
    }

    fun toPayloadMap(): Map<String, Any?> =
        toTransportMap().toMutableMap().apply {
            eventClass?.let { this["event_class"] = it }
        }

    /// NUL-separated identity key; all RESYNC signals share one key.
    fun toKey(): String {
        if (kind == SignalKind.RESYNC) return "resync"
        val prefix = if (e2e) "e2e_v1\u0000" else ""
        // Kind is not part of the key, so a WAKE and a TAP with the same fields collide; a null
        // field appears as the text null.
        return prefix + listOf(eventType, gatewayId, channelId, eventId, cursor).joinToString("\u0000")
    }
}
