/*
 * Turns a relay event map into a HermesSignal and HermesPreview pair, and holds the checks used
 * around previews: time window, cursor order, text cleaning and relay credentials. parseEvent does
 * the shape and type checks, and isPreviewValid does the length and value limits, so a payload
 * must pass both. lock is the monitor that publishing and cancelling share.
 */
package app.preview

import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

internal object PreviewHelper {
    val lock = Any()

    /**
     * Keys must be exactly the six required ones, plus text and mediaKind if present. Any extra or
     * non-String key rejects the payload. The ids must be 1 to 200 code points. Title, sender and
     * eventClass are only type-checked here and length-checked in isPreviewValid, so a
     * 90-code-point title still yields null.
     */
    fun parseEvent(payload: Any?): Pair<HermesSignal, HermesPreview>? {
        val map = payload as? Map<*, *> ?: return null
        val required = setOf("gatewayId", "channelId", "eventId", "eventClass", "title", "sender")
        if (!map.keys.containsAll(required) || map.keys.any { it !is String || it !in required + setOf("text", "mediaKind") }) return null
        val gateway = map.readBoundedString("gatewayId") ?: return null
        val channel = map.readBoundedString("channelId") ?: return null
        val eventId = map.readBoundedString("eventId") ?: return null
        val eventClass = map["eventClass"] as? String ?: return null
        val title = map["title"] as? String ?: return null
        val sender = map["sender"] as? String ?: return null
        if (map["text"] != null && map["text"] !is String || map["mediaKind"] != null && map["mediaKind"] !is String) return null
        val preview = HermesPreview(eventId, eventClass, title, sender, map["text"] as? String, map["mediaKind"] as? String)
        val signal = HermesSignal(SignalKind.WAKE, "unbound_relay_event", gateway, channel, eventId, 0L, eventClass)
        return if (isPreviewValid(preview, signal)) signal to preview else null
    }

    private fun Map<*, *>.readBoundedString(key: String): String? =
        (this[key] as? String)?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 200 }

    fun stableOrNewId(current: String, previous: Any?, next: Any?): String = if (previous == next) current else UUID.randomUUID().toString()

    /**
     * The window is ten minutes in milliseconds and includes both ends. With since 1000, now
     * 601000 passes and 601001 fails. A negative since, or a now earlier than since, also fails.
     */
    fun isWithinWindow(since: Long, now: Long): Boolean = since >= 0 && now >= since && now - since <= 10 * 60_000L

    fun isNewer(cursor: Long, last: Long?): Boolean = last == null || cursor > last

    fun isPreviewValid(preview: HermesPreview, signal: HermesSignal): Boolean =
        preview.eventId == signal.eventId &&
            preview.eventClass in setOf("final", "needs_input") &&
            (signal.eventClass == null || signal.eventClass == preview.eventClass) &&
            preview.title.codePointCount(0, preview.title.length) <= 80 &&
            preview.sender.codePointCount(0, preview.sender.length) <= 40 &&
            (preview.text == null || preview.text.codePointCount(0, preview.text.length) <= 160) &&
            (preview.mediaKind == null || preview.mediaKind in setOf("image", "video", "audio", "voice", "document"))

    /**
     * Each whitespace run becomes one space, and leading and trailing whitespace is removed.
     * Controls and format characters are dropped, then the text is cut to limit code points and
     * trimmed. With limit 3, two spaces, Hi, a newline and there become "Hi there", then "Hi ",
     * then "Hi". If nothing visible remains, fallback is returned uncleaned and uncut.
     */
    fun sanitizeText(value: String, limit: Int, fallback: String): String {
        require(limit > 0)
        val out = StringBuilder()
        var index = 0
        var pendingSpace = false
        while (index < value.length) {
            val codePoint = value.codePointAt(index)
            index += Character.charCount(codePoint)
            when {
                // Whitespace is tested before the control ranges, so tab, newline and U+0085 act
                // as separators instead of being dropped. While out is empty, no space is made
                // pending.
                Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) || codePoint == 0x85 ->
                    pendingSpace = out.isNotEmpty()
                codePoint in 0..0x1F || codePoint in 0x7F..0x9F || Character.getType(codePoint) == Character.FORMAT.toInt() ->
                    Unit
                else -> {
                    if (pendingSpace) out.append(' ')
                    out.appendCodePoint(codePoint)
                    pendingSpace = false
                }
            }
        }
        if (out.isEmpty()) return fallback
        val clean = out.toString()
        val end = clean.offsetByCodePoints(0, minOf(clean.codePointCount(0, clean.length), limit))
        return clean.substring(0, end).trim()
    }

    /**
     * Passes only if relayOrigin equals origin exactly and is a bare https origin: it has a host
     * and no user info, query, fragment or path, so a trailing slash fails. Both ids must be 1 to
     * 400 chars, the credential 1 to 512 printable non-space ASCII chars, and expiresAt after now.
     */
    fun isValidSource(value: HermesPreviewCredential, origin: String, now: Long): Boolean {
        val url = try {
            URI(value.relayOrigin)
        } catch (e: URISyntaxException) {
            return false
        }
        return value.relayOrigin == origin && url.scheme == "https" && url.host != null &&
            url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null &&
            url.rawPath.isEmpty() && value.gatewayId.isNotEmpty() && value.deviceId.isNotEmpty() &&
            value.gatewayId.length <= 400 && value.deviceId.length <= 400 &&
            value.credential.length in 1..512 && value.credential.all { it.code in 33..126 } && value.expiresAt > now
    }
}
