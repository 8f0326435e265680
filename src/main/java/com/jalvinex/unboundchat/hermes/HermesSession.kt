/*
 * Keeps the preview state in two SharedPreferences files and mirrors the preview flags into a
 * marker file that direct boot can read. Changes to the account, the context and the flags go
 * through commit, which saves the preferences and then rewrites the marker. Credentials,
 * deliveries, claims, outcomes and remint requests are written directly. The generation ties work
 * and claims to one scope: keyFor, accepts, canShowPreview and canPublishRecovered all compare
 * against it. renew drops the claims, so anything made before fails those checks. Lists and maps
 * are stored as JSON strings, and malformed ones read back as empty.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import android.content.SharedPreferences
import app.preview.HermesPreviewCredential
import app.preview.HermesSignal
import app.preview.MarkerReader
import app.preview.PreviewHelper
import app.preview.PreviewJob
import app.preview.RecoveryAuthority
import app.preview.SignalKeys
import app.preview.WakeCounter
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The preview state kept on the device (the preview store): the account and the owner lifetime
 * that may change it, the e2e gateways, the preview flags, the relay credential of each gateway,
 * the delivered and claimed signals, and the outcomes and remint requests Dart drains.
 *
 * The state shares the app's preview file with WakeCounter's preview counts, which drainOutcomes
 * hands over with the outcomes; the relay credentials have a file of their own. The marker file
 * that says whether previews are on lives in device-protected storage, which direct boot reads
 * before the first unlock. Members hold this object's monitor and call nothing that locks while
 * they hold it, so they can be used under the preview lock.
 */
internal class HermesSession(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("hermes_notification_preview", Context.MODE_PRIVATE)
    /**
     * Holds one JSON string per gateway id; clearing this file never touches the keys in
     * preferences.
     */
    private val credentials: SharedPreferences =
        context.applicationContext.getSharedPreferences("hermes_preview_credentials", Context.MODE_PRIVATE)
    /**
     * Holds two lines, the preview state and the phase, which commit rewrites after each flag
     * change and MarkerReader reads.
     */
    private val marker =
        File(context.applicationContext.createDeviceProtectedStorageContext().filesDir, "hermes_preview_marker")

    /** What decides which previews may show; a change of it is a privacy change. */
    data class Scope(
        val account: String?,
        val owner: String?,
        val allowed: Boolean,
        val gateways: Set<String>,
        val credentials: Set<String>,
    )

    /** Changes whenever the scope changes, so work and claims made before stop matching. */
    val generation: String
        /**
         * The first read makes a random id and stores it; later reads return the stored value
         * until renew writes another.
         */
        @Synchronized get() = preferences.getString(GENERATION, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(GENERATION, it).commit()
        }

    /** The e2e bindings of the stored context. */
    val knownIds: Set<String>
        /**
         * Read from the JSON list that storeContext writes; a missing or malformed list gives an
         * empty set.
         */
        @Synchronized get() = readArray(GATEWAYS).toSet()

    /**
     * credentials lists every gateway id with a stored entry, valid or not, and allowed is the
     * veto at this moment.
     */
    @Synchronized
    fun scope() = Scope(
        preferences.getString(ACCOUNT, null),
        preferences.getString(OWNER, null),
        vetoAllows(),
        knownIds,
        credentials.all.keys.toSet(),
    )

    /** The account the preview fetches run for. */
    @Synchronized
    fun account(): String? = preferences.getString(ACCOUNT, null)

    /**
     * Two nulls count as the same account, so a null-to-null call needs no switch; any other
     * difference needs one.
     */
    @Synchronized
    fun needsAccountSwitch(account: String?): Boolean = account != preferences.getString(ACCOUNT, null)

    /** The lifetime owns the stored account when it set the context, or when no lifetime did yet. */
    @Synchronized
    fun isOwnedBy(account: String?, ownerLifetime: String): Boolean {
        // Example: stored account a with owner null gives true for account a and any lifetime;
        // with owner L1, lifetime L2 gives false, and account b gives false whatever the owner.
        val owner = preferences.getString(OWNER, null)
        return !needsAccountSwitch(account) && (owner == null || owner == ownerLifetime)
    }

    @Synchronized
    fun storeAccount(account: String?): Boolean {
        val editor = preferences.edit()
        // The old account's keys are queued for removal in this same editor, while its credentials
        // are cleared at once, before the new account is written.
        if (needsAccountSwitch(account)) forgetAccount(editor)
        return commit(editor.putString(ACCOUNT, account))
    }

    @Synchronized
    fun storeContext(
        account: String?,
        ownerLifetime: String?,
        gateways: List<String>?,
        enabled: Boolean,
        terminal: Boolean,
    ): Boolean {
        val editor = preferences.edit()
        if (needsAccountSwitch(account)) forgetAccount(editor)
        editor.putString(ACCOUNT, account).putBoolean(ENABLED, enabled).putBoolean(TERMINAL, terminal)
        // A null owner or a null gateway list leaves the stored value in place; distinct drops
        // repeated ids and keeps their first-seen order.
        if (ownerLifetime != null) editor.putString(OWNER, ownerLifetime)
        if (gateways != null) editor.putString(GATEWAYS, JSONArray(gateways.distinct()).toString())
        // A terminal context ends the lifetime's gateways and credentials.
        if (terminal) {
            // This remove comes after any put of GATEWAYS in the same editor, so a terminal
            // context stores no list even when one was given.
            editor.remove(GATEWAYS)
            // A failed credential clear returns false before the editor commits, so none of this
            // context's values are stored.
            if (!credentials.edit().clear().commit()) return false
        }
        return commit(editor)
    }

    /** Keeps a credential only when its origin and shape are valid and it has not expired. */
    @Synchronized
    fun saveCredential(credential: HermesPreviewCredential): Boolean =
        PreviewHelper.isValidSource(credential, credential.relayOrigin, System.currentTimeMillis()) &&
            credentials.edit().putString(
                credential.gatewayId,
                JSONObject()
                    .put("deviceId", credential.deviceId)
                    .put("credential", credential.credential)
                    .put("expiresAt", credential.expiresAt)
                    .put("relayOrigin", credential.relayOrigin)
                    .toString(),
            ).commit()

    /** Clears the credential of one gateway, or of all gateways when none is named. */
    @Synchronized
    fun clearCredential(gatewayId: String?): Boolean {
        val editor = credentials.edit()
        // A null id empties the whole credential file; an absent id is a removal that changes
        // nothing.
        if (gatewayId == null) editor.clear() else editor.remove(gatewayId)
        return editor.commit()
    }

    @Synchronized
    fun hasGateway(gatewayId: String?): Boolean {
        // A null id or an absent entry gives false without any parsing.
        val stored = credentials.getString(gatewayId ?: return false, null) ?: return false
        val credential = try {
            val json = JSONObject(stored)
            HermesPreviewCredential(
                gatewayId,
                json.getString("deviceId"),
                json.getString("credential"),
                json.getLong("expiresAt"),
                json.getString("relayOrigin"),
            )
        } catch (_: Exception) {
            // Malformed JSON or a missing field makes the gateway count as absent.
            return false
        }
        // Validity is judged again at read time, so a credential saved while valid reads as absent
        // once it no longer passes.
        return PreviewHelper.isValidSource(credential, credential.relayOrigin, System.currentTimeMillis())
    }

    /** A departing account may wipe its state when it is the stored one and the lifetime matches. */
    @Synchronized
    fun canRestore(account: String, lifetime: String?): Boolean {
        val owner = preferences.getString(OWNER, null)
        // Example: with stored account a and owner L1, lifetime null or L1 may restore a and L2
        // may not; account b never may.
        return !needsAccountSwitch(account) && (lifetime == null || owner == null || owner == lifetime)
    }

    /** Returns the store to its state before any account: the preview flags stay. */
    @Synchronized
    fun restore(account: String, lifetime: String?): Boolean {
        if (!canRestore(account, lifetime)) return false
        val editor = preferences.edit()
        // forgetAccount has already cleared the credential file; the clear below runs again, and
        // its result decides the return.
        forgetAccount(editor)
        // GENERATION, the outcomes and the preview flags are not removed, so they outlive a
        // restore.
        return credentials.edit().clear().commit() &&
            commit(editor.remove(ACCOUNT).remove(OWNER).remove(TERMINAL))
    }

    @Synchronized
    fun isPreviewEnabled(): Boolean = preferences.getBoolean(ENABLED, false)

    /**
     * Only the user flag changes; the device flag keeps its stored value, or its default of true.
     */
    @Synchronized
    fun setPreviewEnabled(enabled: Boolean): Boolean = commit(preferences.edit().putBoolean(ENABLED, enabled))

    /**
     * Both flags go in one commit, so the marker written afterwards reflects both of them
     * together.
     */
    @Synchronized
    fun updatePreviews(enabled: Boolean, devicePreviews: Boolean): Boolean =
        commit(preferences.edit().putBoolean(ENABLED, enabled).putBoolean(DEVICE_PREVIEWS, devicePreviews))

    /** Previews show only while enabled, allowed by the device, and the context is not terminal. */
    @Synchronized
    fun vetoAllows(): Boolean =
        isPreviewEnabled() && preferences.getBoolean(DEVICE_PREVIEWS, true) && !preferences.getBoolean(TERMINAL, false)

    /** An e2e signal is admitted only for a binding of the stored context. */
    @Synchronized
    fun admit(signal: HermesSignal): Boolean = !signal.e2e || signal.gatewayId in knownIds

    /**
     * Example: generation g and signal key k give g:k; once the generation changes, the same
     * signal gets a new key, and isAllowed rejects the old one.
     */
    @Synchronized
    fun keyFor(signal: HermesSignal): String = "$generation:${SignalKeys.signalKey(signal)}"

    @Synchronized
    fun isAllowed(signal: HermesSignal, key: String): Boolean = key == keyFor(signal) && vetoAllows()

    /**
     * The checks run in order: generation, veto, e2e binding, a valid credential (for non-e2e
     * signals only), then the receipt time window.
     */
    @Synchronized
    fun accepts(job: PreviewJob): Boolean =
        job.generation == generation &&
            vetoAllows() &&
            admit(job.signal) &&
            (job.signal.e2e || hasGateway(job.signal.gatewayId)) &&
            PreviewHelper.isWithinWindow(job.receivedAt, System.currentTimeMillis())

    /**
     * Records the signal as the newest delivered one of its notification, when its cursor is newer
     * than the one recorded; an older or repeated signal returns false.
     */
    @Synchronized
    fun markRecovered(signal: HermesSignal): Boolean {
        // A signal without a cursor is never recorded.
        val cursor = signal.cursor ?: return false
        val key = SignalKeys.signalKey(signal)
        val delivered = readObject(DELIVERED)
        if (!PreviewHelper.isNewer(cursor, delivered.optJSONObject(key)?.optLong("cursor"))) return false
        // Android's org.json keeps insertion order, so removing the key before putting it moves
        // the entry to the end, and the trimming below drops the least recently recorded
        // notifications.
        delivered.remove(key)
        delivered.put(key, JSONObject(signal.toEventFields()).put("e2e", signal.e2e))
        // The oldest entries go first once more than 200 notifications are remembered.
        while (delivered.length() > 200) delivered.remove(delivered.keys().next())
        preferences.edit().putString(DELIVERED, delivered.toString()).commit()
        return true
    }

    /**
     * Claims the delivered signal of a preview Dart shows, once; the generation it was claimed in
     * identifies the claim.
     */
    @Synchronized
    fun claimSignalPreview(signal: HermesSignal): Pair<HermesSignal, String>? {
        val key = SignalKeys.signalKey(signal)
        // Only a delivered signal of this notification with the same event id can be claimed; the
        // stored signal is returned, not the argument.
        val delivered = deliveredSignal(key)?.takeIf { it.eventId == signal.eventId } ?: return null
        val claims = readObject(CLAIMS)
        // A second claim of the same event returns null, so each event is claimed at most once
        // until renew removes all claims.
        if (claims.optString(key) == signal.eventId) return null
        claims.put(key, signal.eventId)
        if (!preferences.edit().putString(CLAIMS, claims.toString()).commit()) return null
        return delivered to generation
    }

    /**
     * The identifier is the generation that claimSignalPreview returned; after renew drops the
     * claims, this fails even if the generation stayed the same.
     */
    @Synchronized
    fun canShowPreview(signal: HermesSignal, identifier: String): Boolean =
        identifier == generation &&
            readObject(CLAIMS).optString(SignalKeys.signalKey(signal)) == signal.eventId &&
            vetoAllows()

    /** A recovered preview may publish while its authority's generation is current and it is newest. */
    @Synchronized
    fun canPublishRecovered(signal: HermesSignal, generation: String): Boolean =
        generation == this.generation &&
            vetoAllows() &&
            deliveredSignal(SignalKeys.signalKey(signal))?.cursor == signal.cursor

    /** The stored context proves recovery only while the marker says previews are on. */
    @Synchronized
    fun proveRecoveryAuthority(): RecoveryAuthority? {
        if (!MarkerReader.isMarkerOn(marker, false)) return null
        val owner = preferences.getString(OWNER, null) ?: return null
        return RecoveryAuthority(preferences.getString(ACCOUNT, null), owner, knownIds, generation)
    }

    /**
     * A null proof never equals the non-null argument, so claim fails while the marker is off or
     * no owner is stored.
     */
    @Synchronized
    fun claim(authority: RecoveryAuthority): Boolean = authority == proveRecoveryAuthority()

    @Synchronized
    fun markSeen(binding: String): Boolean {
        // Each binding keeps only its latest time, and forgetAccount removes the whole map.
        val seen = readObject(SEEN).put(binding, System.currentTimeMillis())
        return preferences.edit().putString(SEEN, seen.toString()).commit()
    }

    @Synchronized
    fun record(outcome: String, reason: String, timestampMs: Long) {
        val entry = JSONObject().put("outcome", outcome).put("reason", reason).put("timestampMs", timestampMs)
        // No entry is ever replaced, so the list grows until append keeps only the newest 32.
        append(OUTCOMES, entry) { false }
    }

    /** Asks Dart for a new credential of the gateway; one request per gateway is kept. */
    @Synchronized
    fun requestRemint(gatewayId: String, timestampMs: Long) {
        val entry = JSONObject().put("gatewayId", gatewayId).put("timestampMs", timestampMs)
        // Example: requests for g1, then g2, then g1 again leave g2 followed by the new g1.
        append(REMINT, entry) { it.optString("gatewayId") == gatewayId }
    }

    /** The recorded outcomes, then WakeCounter's preview counts (it takes the preview lock). */
    fun drainOutcomes(): List<Map<String, Any>> = synchronized(this) { drain(OUTCOMES) } + WakeCounter.drainCounters(preferences)

    /**
     * Unlike drainOutcomes, which releases the monitor before WakeCounter takes the preview lock,
     * this holds the monitor throughout, because drain takes no other lock.
     */
    @Synchronized
    fun drainRemintRequests(): List<Map<String, Any>> = drain(REMINT)

    /** After a privacy change, a new generation and no claims, so nothing from before publishes. */
    @Synchronized
    fun renew(before: Scope, after: Scope): Boolean = preferences.edit()
        .putString(GENERATION, PreviewHelper.stableOrNewId(generation, before, after))
        .remove(CLAIMS)
        .commit()

    private fun forgetAccount(editor: SharedPreferences.Editor) {
        // The account, the flags, the generation and the outcomes are not touched here; each
        // caller writes or removes the account itself.
        editor.remove(OWNER).remove(GATEWAYS).remove(SEEN).remove(DELIVERED).remove(CLAIMS).remove(REMINT)
        // The credential file is committed at once, so the credentials are gone even if the
        // caller's editor later fails to commit.
        credentials.edit().clear().commit()
    }

    private fun deliveredSignal(key: String): HermesSignal? {
        val json = readObject(DELIVERED).optJSONObject(key) ?: return null
        // Every field except e2e is read as a string for parseRelayEvent; e2e is restored
        // separately through copy.
        val fields = json.keys().asSequence().filter { it != "e2e" }.associateWith { json.getString(it) }
        return HermesEventParser.parseRelayEvent(fields)?.copy(e2e = json.optBoolean("e2e"))
    }

    /** Commits the state, then writes the marker: on, off or enablePending, then terminal or none. */
    private fun commit(editor: SharedPreferences.Editor): Boolean {
        if (!editor.commit()) return false
        // Example: enabled false gives off, whatever the device flag; enabled with device previews
        // gives on; enabled without them gives enablePending.
        val state = when {
            !isPreviewEnabled() -> "off"
            preferences.getBoolean(DEVICE_PREVIEWS, true) -> "on"
            else -> "enablePending"
        }
        val phase = if (preferences.getBoolean(TERMINAL, false)) "terminal" else "none"
        return try {
            marker.parentFile?.mkdirs()
            marker.writeText("$state\n$phase\n", Charsets.UTF_8)
            true
        } catch (_: Exception) {
            // When the marker cannot be written, the call returns false even though the
            // preferences above are already committed.
            false
        }
    }

    private fun append(key: String, entry: JSONObject, replaces: (JSONObject) -> Boolean) {
        // Entries that the predicate matches are dropped before the new one is appended at the
        // end, and then only the last 32 are kept.
        val entries = readArray(key).map { JSONObject(it) }.filterNot(replaces) + entry
        preferences.edit().putString(key, JSONArray(entries.takeLast(32)).toString()).commit()
    }

    /** Entries are returned only if their removal committed; otherwise a later drain returns them. */
    private fun drain(key: String): List<Map<String, Any>> {
        val entries = readArray(key).map { raw ->
            val json = JSONObject(raw)
            // Values keep the types org.json parsed, so timestampMs comes back as a number.
            json.keys().asSequence().associateWith { json.get(it) }
        }
        return if (preferences.edit().remove(key).commit()) entries else emptyList()
    }

    private fun readArray(key: String): List<String> = try {
        // An absent key reads as an empty array, and malformed JSON gives an empty list through
        // the catch.
        val array = JSONArray(preferences.getString(key, "[]"))
        (0 until array.length()).map { array.getString(it) }
    } catch (_: Exception) {
        emptyList()
    }

    private fun readObject(key: String): JSONObject = try {
        JSONObject(preferences.getString(key, "{}") ?: "{}")
    } catch (_: Exception) {
        JSONObject()
    }

    /**
     * These key names are shared by every reader and writer; renaming one leaves the values
     * already stored under the old name unread.
     */
    private companion object {
        const val ACCOUNT = "account"
        const val OWNER = "owner_lifetime"
        const val GATEWAYS = "gateways"
        const val ENABLED = "enabled"
        const val DEVICE_PREVIEWS = "device_previews"
        const val TERMINAL = "terminal"
        const val GENERATION = "generation"
        const val SEEN = "seen_bindings"
        const val DELIVERED = "delivered"
        const val CLAIMS = "claims"
        const val OUTCOMES = "outcomes"
        const val REMINT = "remint_requests"
    }
}
