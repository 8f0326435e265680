/*
 * A record starts fresh, becomes armed through tryAcknowledge or arm, and is consumed once.
 * Consumption blocks every reply match, every timeout, every navigation result and any further
 * arming. Arming is the only way to get a timeout or a navigation result, and neither of those
 * consumes the record.
 */
package app.sandbox

import org.json.JSONArray
import org.json.JSONObject

// The committed-action record for one WebView slot. Matching a reply does not
// change state; a matching acknowledgement arms the record, and it can be
// consumed only once.
internal class OperationTracker(val id: String, val document: String) {
    private var armed = false
    private var consumed = false

    internal val isConsumed: Boolean get() = consumed

    /**
     * A failed reply never matches, even with an equal id and document.
     */
    internal fun matchesReply(replyId: String, replyDocument: String, ok: Boolean): Boolean =
        !consumed && ok && replyId == id && replyDocument == document

    /**
     * Before the record is armed, a TIMEOUT code does not count.
     */
    internal fun isTimeout(code: String): Boolean = !consumed && armed && code == "TIMEOUT"

    internal fun navigationResult(nextDocument: String, url: String): JSONObject? {
        // Only an armed record whose document changed yields a result. The revisions are reported
        // as 0, and the record is not consumed here.
        if (consumed || !armed || !documentChanged(nextDocument)) return null
        // Example: armed with document d1, a next document d2 gives a result whose doc is d2; d1
        // again gives null.
        return JSONObject()
            .put("ok", true).put("code", "OK").put("beforeRev", 0).put("afterRev", 0)
            .put("doc", nextDocument).put("url", url).put("navigated", true)
            .put("changedRefs", JSONArray())
    }

    /**
     * An empty document never counts as changed.
     */
    internal fun documentChanged(nextDocument: String): Boolean =
        document.isNotEmpty() && document != nextDocument

    internal fun tryAcknowledge(
        replyId: String,
        replyDocument: String,
        ok: Boolean,
        value: Any?,
        postRevision: Long,
        method: String,
        action: String
    ): Boolean {
        // Only Int or Long revisions count, so other numeric types are rejected.
        if (value !is Int && value !is Long) return false
        // The check above leaves only Int or Long, so the cast holds and an Int widens without
        // loss; with postRevision 7, a reported 7 passes below, while 0, -1 or 8 return false and
        // leave the record unarmed.
        val reported = (value as Number).toLong()
        // A record arms at most once, and never with an empty document.
        if (armed || document.isEmpty() || !matchesReply(replyId, replyDocument, ok)) return false
        // The revision must be positive and equal postRevision.
        if (reported <= 0 || reported != postRevision) return false
        // Only act calls with click, press, fill or type can arm.
        if (method != "act" || action !in setOf("click", "press", "fill", "type")) return false
        arm()
        return true
    }

    internal fun arm() {
        // A consumed record or one with an empty document ignores arm, so a direct call cannot arm
        // what tryAcknowledge refuses on those grounds.
        if (!consumed && document.isNotEmpty()) armed = true
    }

    /**
     * Returns true only on the first call.
     */
    internal fun consume(): Boolean {
        // Consumption does not need arming, so a fresh record can be consumed too.
        if (consumed) return false
        consumed = true
        return true
    }
}
