/*
 * Checks an action envelope against the facts retained for its ref. It answers with a code such as
 * STALE_REF, FRAME_UNAVAILABLE, NEEDS_USER or INVALID, or with null when all checks pass. The
 * checks run in a fixed order, so the first rule that fails decides the code. Nearby helpers build
 * effect lookup keys, hash form payloads and render values as JSON text.
 */
package app.sandbox

import java.security.MessageDigest
import org.json.JSONObject

// Action-envelope validation against the retained snapshot facts for a ref:
// document, ref identity, frame availability, sensitive fields and form submission.
internal object ActionValidator {

    /**
     * Missing fields become empty strings, so ref e3 with action press and no key gives
     * "e3:press:".
     */
    internal fun effectKey(args: JSONObject): String =
        "${args.optString("ref")}:${args.optString("action")}:${args.optString("key")}"

    // The key is taken before the validated ref is filled into args.
    internal fun resolveEffect(
        args: JSONObject,
        validated: JSONObject?,
        effects: Map<String, JSONObject>
    ): JSONObject? {
        val key = effectKey(args)
        // This changes the caller's args by copying a missing ref from the validated record.
        if (!args.has("ref") && validated != null) {
            args.put("ref", validated.getString("ref"))
        }
        return effects[key]
    }

    internal fun isEnabled(enabled: Boolean): Boolean = enabled

    @Suppress("CyclomaticComplexMethod", "ReturnCount", "LongParameterList")
    internal fun validateRef(
        target: String?,
        env: JSONObject,
        validated: JSONObject?,
        fact: JSONObject?
    ): String? {
        if (target == null) return "STALE_REF"
        if (target != env.optString("doc")) return "STALE_REF"
        if (validated == null) return "STALE_REF"
        if (env.optString("ref") != validated.optString("ref")) return "STALE_REF"
        val expect = env.optJSONObject("expect")
        if (expect != null) {
            if (expect.has("name") && expect.optString("name") != validated.optString("name")) return "STALE_REF"
            if (expect.has("role") && expect.optString("role") != validated.optString("role")) return "STALE_REF"
        }
        // nativeMainFrame defaults to true, so the action is blocked only by an explicit false or
        // by the opaque flag.
        if (validated.optBoolean("opaque") || !validated.optBoolean("nativeMainFrame", true))
            return "FRAME_UNAVAILABLE"
        val action = env.optString("action")
        // For press, key "a" has one code point and so enters content, while "Enter" has five and
        // does not.
        val effectiveChars = env.optString("key")
        // Filling, typing, editing keys and single characters all enter content.
        val contentEntering = action in setOf("fill", "type") ||
            (action == "press" && (effectiveChars in setOf("Backspace", "Delete", "Space") || effectiveChars.codePointCount(0, effectiveChars.length) == 1))
        if (contentEntering) {
            val sensitivity = validated.optString("sensitive")
            // A sensitivity that is absent, null, empty or personal passes, and any other label
            // needs the user.
            if (!validated.isNull("sensitive") && sensitivity.isNotEmpty() && sensitivity != "personal") return "NEEDS_USER"
        }
        // A field recorded as invalid is never written to.
        if (fact?.optString("code") == "INVALID") return "INVALID"
        val submit = env.optJSONObject("approvedSubmit")
        // Only a POST that transmits requires an approvedSubmit entry.
        if (fact != null && fact.optString("effect") == "transmit" && fact.optString("method") == "post" && submit == null) return "NEEDS_USER"
        if (submit != null) {
            // An approval is stale when there is no fact or when its URL or method differs.
            if (!(fact != null && submit.optString("url") == fact.optString("action_url") && submit.optString("method") == fact.optString("method"))) return "STALE_REF"
            // Parameters are dropped, so "multipart/form-data; boundary=x" compares as
            // "multipart/form-data".
            if (submit.optString("enctype") != fact.optString("enctype").substringBefore(';')) return "STALE_REF"
            // The hashed text is payload_json, or else the serialized payload_fields array, or
            // else "[]".
            val digest = fact.optString("payload_json", fact.optJSONArray("payload_fields")?.toString() ?: "[]")
            if (submit.optString("digest") != sha256Hex(digest)) return "STALE_REF"
        }
        return null
    }

    /**
     * Each byte becomes two lowercase hex digits, which gives 64 characters.
     */
    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byteToHex(it) }
    }

    private fun byteToHex(byte: Byte): String = "%02x".format(byte)

    internal fun isExtractStart(value: JSONObject): Boolean =
        !value.optBoolean("isContinuation")

    /**
     * Null and JSONObject.NULL become null, strings are quoted and escaped, and anything else uses
     * toString.
     */
    internal fun jsonValue(value: Any?): String {
        if (value == null || value == JSONObject.NULL) return "null"
        if (value is String) return JSONObject.quote(value)
        return value.toString()
    }

    // Method names recognised by the action bridge.
    internal val allowedActions: Set<String> = setOf(
        "snapshot", "extract", "classifyEffect", "getImages", "annotations",
        "errors", "waitFor", "waitStable", "coordinateRef", "act"
    )

}
