/*
 * Tracks a single in-app update operation for one attached host, deciding which update-backend
 * snapshots and callbacks may change it. Callers attach a host first. A refresh then returns an
 * availability map and may grant a short-lived selection lease. Claiming that lease starts a
 * consent flow, and later calls request completion or restart an immediate update's consent flow.
 * Each asynchronous reply is checked against counters captured before the call (host epoch,
 * refresh and query sequences, consent sequence, state version), so a stale reply cannot grant
 * leases or overwrite newer work. Every change of work passes through setWork, and transition
 * refuses moves that would take a phase backwards.
 */
package com.jalvinex.unboundchat.update

import java.util.UUID
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import phase.UpdatePhase

/**
 * State lives in plain vars with no synchronization. Freshness is judged by comparing counters
 * captured before an SDK call with their values inside its callback. The now function must return
 * milliseconds, because leases add 15 * 60_000 to it. A null from installedCode makes
 * checkInstalled skip promotion.
 */
internal class UpdateStateMachine(
    private val sdk: UpdateSdk,
    private val now: () -> Long,
    private val installedCode: () -> Long?,
) {
    /**
     * A null from queryInfo is treated everywhere as no snapshot. The startFlow callback supplies
     * the phase the consent flow ended in. completeUpdate reports whether completion was accepted.
     */
    interface UpdateSdk {
        fun queryInfo(callback: (AppUpdateInfo?) -> Unit)
        fun isAllowed(info: AppUpdateInfo, option: AppUpdateOptions): Boolean
        fun startFlow(host: Any, info: AppUpdateInfo, options: AppUpdateOptions, callback: (UpdatePhase) -> Unit)
        fun completeUpdate(listener: (Boolean) -> Unit)
    }

    /**
     * code holds the offered version code and may be zero or less when unknown. lastStatus is the
     * raw install status code. completionAttempt numbers each completion pass so that late
     * callbacks can be matched to the pass that started them.
     */
    data class Work(
        val id: String,
        val immediate: Boolean,
        val code: Int,
        val phase: UpdatePhase,
        val lastStatus: Int,
        val completionAttempt: Int = 0,
        val completionFailed: Boolean = false,
    ) {
        /**
         * lastStatus is not included, and the phase is exposed through its wire name.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id,
            "immediate" to immediate,
            "versionCode" to code,
            "phase" to phase.wireName(),
            "completionAttempt" to completionAttempt,
            "completionFailed" to completionFailed,
        )
    }

    /**
     * A lease can be claimed only while its epoch equals the current host epoch and now() is still
     * below until.
     */
    data class Selection(val id: String, val info: AppUpdateInfo, val epoch: Long, val until: Long)

    private var work: Work? = null
    private var selection: Selection? = null
    /**
     * Compared by identity, so an equal but distinct host object does not count as attached.
     */
    private var host: Any? = null
    /**
     * Bumped each time a different or re-attached host arrives, which invalidates leases and
     * callbacks captured under the old attachment.
     */
    private var epoch = 0L
    private var reconcileSeq = 0L
    private var liveSeq = 0L
    private var stateVersion = 0L // Bumped on every work change so a pending query can tell whether state moved.
    /**
     * Starts at -1 while epoch starts at 0, so no attachment matches before a consent flow has
     * launched.
     */
    private var consentEpoch = -1L
    private var consentSeq = 0L
    /**
     * Holds a single slot, so a newer observeWork silently replaces an older waiter.
     */
    private var pendingListener: ((Work) -> Unit)? = null

    fun attachHost(host: Any) {
        // Re-attaching the same host keeps the epoch, so its leases and consent gating survive.
        if (this.host === host) return
        this.host = host
        epoch += 1L
    }

    fun detachHost(host: Any) {
        // After a detach, host is null, so a later attachHost, even with the same host, bumps the
        // epoch.
        if (this.host !== host) return
        this.host = null
        selection = null
    }

    fun refresh(host: Any, live: () -> Boolean, reply: (Map<*, *>?) -> Unit) {
        // A caller that is not the attached host gets null at once.
        if (this.host !== host) return reply(null)
        val generation = ++reconcileSeq // Only the newest refresh may mint a selection lease.
        // Clearing the lease before the query means an older lease cannot be claimed while this
        // refresh is pending.
        selection = null
        fetchLive(host, live) { info ->
            reply(
                info?.let {
                    val availability = it.updateAvailability()
                    val available = availability == UpdateAvailability.UPDATE_AVAILABLE
                    val ownedOperation = currentForVersion(it)
                    // A lease is granted only when an update is available, there is no work or the
                    // work is terminal, the work is not INSTALLED, and no newer refresh has
                    // started. For example, if refreshes 1 and 2 overlap, refresh 1's callback
                    // sees reconcileSeq equal to 2 and replies with a null lease.
                    val selectionId =
                        if (available && ownedOperation?.phase?.isTerminal != false &&
                            ownedOperation?.phase != UpdatePhase.INSTALLED && generation == reconcileSeq
                        ) {
                            beginSelection(it)
                        } else {
                            null
                        }
                    mapOf(
                        "available" to available,
                        "inProgress" to (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS),
                        "availabilityKnown" to (availability != UpdateAvailability.UNKNOWN),
                        "flexibleAllowed" to sdk.isAllowed(it, buildOptions(false)),
                        "immediateAllowed" to sdk.isAllowed(it, buildOptions(true)),
                        "downloaded" to (ownedOperation?.phase == UpdatePhase.DOWNLOADED),
                        "operationStatusKnown" to operationKnown(it, ownedOperation),
                        "versionCode" to it.availableVersionCode().takeIf { code -> code > 0 },
                        "priority" to it.updatePriority(),
                        "lease" to selectionId,
                        "operation" to ownedOperation?.toMap(),
                    )
                },
            )
        }
    }

    fun claimSelection(host: Any, lease: String, immediate: Boolean, reply: (Work?) -> Unit) {
        if (this.host !== host) return reply(null)
        // A non-matching lease is left in place for a later claim.
        val selected = selection?.takeIf { it.id == lease }
        // A matching lease is consumed whether or not it is still valid.
        if (selected != null) selection = null
        val option = buildOptions(immediate)
        // The lease must come from the same host attachment, must not have expired (a lease
        // granted at t=0 fails at exactly t=900000), active work must be absent or terminal, and
        // the SDK must allow the chosen update type.
        if (selected != null && selected.epoch == epoch && selected.until > now() &&
            work?.phase?.isTerminal != false && sdk.isAllowed(selected.info, option)
        ) {
            val operation = Work(
                newId(),
                immediate,
                selected.info.availableVersionCode(),
                UpdatePhase.CONSENT,
                selected.info.installStatus(),
            )
            // Work is recorded before the flow starts, so the consent callback's id check finds
            // it.
            setWork(operation)
            launchConsent(host, operation, selected.info, option, reply)
        } else {
            reply(null)
        }
    }

    fun requestOperation(host: Any, operation: String, live: () -> Boolean, reply: (Work?) -> Unit) {
        // The epoch is captured before the query. A host swap during the query therefore yields
        // null even though fetchLive would already reject a different host.
        val attachedEpoch = epoch
        fetchLive(host, live, adopt = true) { info ->
            val current = work
            if (info == null || this.host == null || epoch != attachedEpoch) return@fetchLive reply(null)
            // Completion is only requested for a downloaded operation whose version the backend confirms.
            if (info.installStatus() == InstallStatus.DOWNLOADED && current != null && current.id == operation &&
                current.phase == UpdatePhase.DOWNLOADED && current.lastStatus == InstallStatus.DOWNLOADED &&
                current.code > 0 && info.availableVersionCode() == current.code
            ) {
                // A retry after a failed pass gets attempt 2, so a late callback from attempt 1 no
                // longer matches and leaves the work alone.
                val attempt = current.completionAttempt + 1
                setWork(current.copy(phase = UpdatePhase.COMPLETING, completionAttempt = attempt, completionFailed = false))
                sdk.completeUpdate { completed ->
                    // Only the attempt that started this pass may resolve it.
                    val locked = work
                    if (locked != null && locked.id == operation && locked.completionAttempt == attempt &&
                        locked.phase == UpdatePhase.COMPLETING
                    ) {
                        setWork(
                            locked.copy(
                                phase = if (completed) UpdatePhase.INSTALLING else UpdatePhase.FAILED,
                                completionFailed = !completed,
                            ),
                        )
                    }
                    // The caller gets a reply even when the guard rejected the callback, carrying
                    // whatever work now holds this id.
                    reply(this.work?.takeIf { it.id == operation })
                }
            } else {
                reply(null)
            }
        }
    }

    fun reconcileOperation(host: Any, idHint: String?, live: () -> Boolean, reply: (Reconciliation) -> Unit) {
        val selected = work
        // Without an id hint this only takes a fresh snapshot and reports whether the recorded
        // work can be judged against it.
        if (idHint == null) return fetchLive(host, live, adopt = true) {
            val operation = work
            reply(
                Reconciliation(
                    operationKnown(it, operation),
                    operation,
                ),
            )
        }
        // Only immediate work still in CONSENT or IMMEDIATE, with the hinted id and for the
        // attached host, can have its consent flow restarted. Anything else is reported as not
        // fresh, together with the work as it was before the call.
        if (this.host !== host || selected == null || selected.id != idHint || !selected.immediate ||
            selected.phase !in setOf(UpdatePhase.CONSENT, UpdatePhase.IMMEDIATE)
        ) {
            return reply(Reconciliation(false, selected))
        }
        val attachedEpoch = epoch
        if (consentEpoch == attachedEpoch) {
            // Consent is already in flight for this host attachment.
            return reply(Reconciliation(true, selected))
        }
        fetchLive(host, live, adopt = true) { info ->
            val operation = work
            val currentHost = this.host
            val option = buildOptions(true)
            // Work with a code of zero or less accepts any offered version. Otherwise the backend
            // must offer the same version and report a developer-triggered update in progress.
            if (info != null && operation != null && operation.id == idHint &&
                operation.phase in setOf(UpdatePhase.CONSENT, UpdatePhase.IMMEDIATE) && currentHost != null &&
                epoch == attachedEpoch && consentEpoch != epoch &&
                (operation.code <= 0 || info.availableVersionCode() == operation.code) &&
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
                sdk.isAllowed(info, option)
            ) {
                // The flow's own reply is ignored here, and its outcome lands in work through
                // launchConsent.
                launchConsent(currentHost, operation, info, option) { }
                // This replies right after launching, before the flow reports back.
                reply(Reconciliation(true, work))
            } else {
                reply(Reconciliation(operationKnown(info, operation), operation))
            }
        }
    }

    fun updateStatus(status: Int) {
        val operation = work ?: return
        val phase = phaseForCode(status) ?: return
        // Unmapped codes are dropped. The acknowledgement flag keeps FAILED work from moving to
        // DOWNLOADED on a status update.
        transition(operation, phase, status, installedAcknowledgement = true)
    }

    fun observeWork(operation: String, reply: (Work?) -> Unit): () -> Unit {
        val current = work
        // An immediate reply is given unless the work has this id and is still DOWNLOADING.
        if (current == null || current.id != operation || current.phase != UpdatePhase.DOWNLOADING) {
            reply(current)
            return {}
        }
        // Replied once the work leaves DOWNLOADING; the returned function cancels the wait.
        val listener = { updated: Work -> reply(updated) }
        pendingListener = listener
        // Cancelling clears the slot only if no newer observer has replaced this one.
        return { if (pendingListener === listener) pendingListener = null }
    }

    private fun fetchLive(host: Any, live: () -> Boolean, adopt: Boolean = false, reply: (AppUpdateInfo?) -> Unit) {
        if (this.host !== host) return reply(null)
        val generation = ++liveSeq
        val attachedEpoch = epoch
        val version = stateVersion
        sdk.queryInfo { fetched ->
            // A caller that is no longer live gets no reply at all.
            if (!live()) return@queryInfo
            // A reply counts as current only if no newer fetchLive started and the work did not
            // change while the query ran.
            val current = generation == liveSeq && stateVersion == version
            // Without adopt, stale replies are still passed on but never applied. With adopt, they
            // become null.
            if (this.host === host && epoch == attachedEpoch && (!adopt || current)) {
                if (current) {
                    // Installed promotion runs before the snapshot is applied, so transition then
                    // ignores anything that would move INSTALLED work.
                    checkInstalled()
                    if (fetched != null) applyUpdateInfo(fetched)
                }
                reply(fetched)
            } else {
                reply(null)
            }
        }
    }

    private fun launchConsent(
        host: Any,
        operation: Work,
        info: AppUpdateInfo,
        option: AppUpdateOptions,
        reply: (Work?) -> Unit,
    ) {
        // Recording the epoch lets reconcileOperation refuse to launch a second flow in the same
        // attachment.
        consentEpoch = epoch
        val seq = ++consentSeq
        sdk.startFlow(host, info, option) { phase ->
            val current = work
            // The flow result is written only for the latest launch and only while the work is
            // still in consent. For example, if a status update already moved the work to
            // DOWNLOADED, the flow's phase is ignored.
            if (current != null && current.id == operation.id && consentSeq == seq &&
                current.phase in setOf(UpdatePhase.CONSENT, UpdatePhase.IMMEDIATE)
            ) setWork(current.copy(phase = phase))
            reply(work?.takeIf { it.id == operation.id })
        }
    }

    private fun newId(): String = UUID.randomUUID().toString()

    // A selection lease stays valid for 15 minutes.
    private fun beginSelection(info: AppUpdateInfo): String = newId().also {
        selection = Selection(it, info, epoch, now() + 15 * 60_000L)
    }

    /**
     * Decides whether a snapshot can be trusted to describe the recorded work. For example,
     * DOWNLOADED work for version 42 is known only when the backend offers 42 with DOWNLOADED
     * status, so an offer of 43 gives false.
     */
    private fun operationKnown(info: AppUpdateInfo?, operation: Work?): Boolean {
        if (info == null) return false
        if (operation?.phase == UpdatePhase.INSTALLED) return true
        if (operation == null || operation.phase.isTerminal) {
            return info.updateAvailability() != UpdateAvailability.UNKNOWN ||
                phaseForCode(info.installStatus()) != null
        }
        if (operation.phase == UpdatePhase.DOWNLOADED) {
            return operation.code > 0 && info.availableVersionCode() == operation.code &&
                info.installStatus() == InstallStatus.DOWNLOADED
        }
        return operation.code == info.availableVersionCode() &&
            (phaseForCode(info.installStatus()) != null ||
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
    }

    /**
     * Non-terminal work is returned whatever version the backend offers.
     */
    private fun currentForVersion(info: AppUpdateInfo): Work? {
        val current = work
        // Terminal work only counts for the version it recorded.
        return if (current?.phase?.isTerminal == true && current.code != info.availableVersionCode()) null else current
    }

    private fun checkInstalled() {
        val operation = work ?: return
        // For example, work for version 42 becomes INSTALLED once installedCode reports 42 or
        // more. A null installed code, or a recorded code of zero or less, skips this.
        if (operation.phase != UpdatePhase.INSTALLED && operation.code > 0 &&
            installedCode()?.let { it >= operation.code } == true
        ) {
            setWork(operation.copy(phase = UpdatePhase.INSTALLED, lastStatus = InstallStatus.INSTALLED))
        }
    }

    private fun applyUpdateInfo(info: AppUpdateInfo) {
        val observed = info.installStatus()
        val backendImmediate = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        val mapped = phaseForCode(observed)
        // A developer-triggered update whose status is unmapped or downloading becomes IMMEDIATE.
        // Any other unmapped status leaves the work unchanged.
        val status =
            if (backendImmediate && (mapped == null || mapped == UpdatePhase.DOWNLOADING)) UpdatePhase.IMMEDIATE
            else mapped ?: return
        val versionCode = info.availableVersionCode()
        val current = work
        // A downloaded offer for another version replaces the recorded operation.
        val freshConcreteOffer = current != null && status == UpdatePhase.DOWNLOADED &&
            versionCode > 0 && current.code != versionCode &&
            (current.phase == UpdatePhase.DOWNLOADED ||
                (current.code <= 0 && current.phase in setOf(UpdatePhase.CONSENT, UpdatePhase.DOWNLOADING)))
        // Active work, or work for the same version, is only transitioned when the versions match,
        // so active work for another version is left untouched.
        if (current != null && (!current.phase.isTerminal || current.code == versionCode) && !freshConcreteOffer) {
            if (current.code == versionCode) transition(current, status, observed)
        } else if (!status.isTerminal) {
            // Reached when there is no work, when terminal work belongs to another version, or
            // when a fresh offer arrives. A new operation starts only if the observed phase is not
            // terminal.
            setWork(Work(newId(), backendImmediate, versionCode, status, observed))
        }
    }

    private fun setWork(value: Work) {
        work = value
        stateVersion += 1L
        // The waiting observer is invoked once, on the first value that leaves DOWNLOADING, and
        // its slot is cleared before the call.
        if (value.phase != UpdatePhase.DOWNLOADING) pendingListener?.also { pendingListener = null }?.invoke(value)
    }

    private fun transition(value: Work, status: UpdatePhase, code: Int, installedAcknowledgement: Boolean = false) {
        // FAILED work can move to INSTALLED, or to DOWNLOADED through a snapshot, but never to
        // DOWNLOADED through a status update.
        val failedReversal = value.phase == UpdatePhase.FAILED && status != UpdatePhase.INSTALLED &&
            (installedAcknowledgement || status != UpdatePhase.DOWNLOADED)
        val lowerThanDownloaded = value.phase == UpdatePhase.DOWNLOADED &&
            status in setOf(UpdatePhase.DOWNLOADING, UpdatePhase.IMMEDIATE)
        val competingCompletion = value.phase == UpdatePhase.COMPLETING && status != UpdatePhase.INSTALLED
        val competingApply = value.phase == UpdatePhase.INSTALLING && status !in setOf(UpdatePhase.INSTALLED, UpdatePhase.FAILED)
        // INSTALLED and DECLINED are final. A repeat of the same phase and status code is ignored
        // to avoid needless version bumps.
        if (value.phase == UpdatePhase.INSTALLED || value.phase == UpdatePhase.DECLINED ||
            value.phase == status && value.lastStatus == code ||
            failedReversal || competingCompletion || competingApply || lowerThanDownloaded ||
            // Immediate work never moves back to DOWNLOADING.
            status == UpdatePhase.DOWNLOADING && value.immediate
        ) return
        setWork(value.copy(
            phase = status,
            lastStatus = code,
            completionFailed = value.completionFailed ||
                (value.phase == UpdatePhase.INSTALLING && status == UpdatePhase.FAILED),
        ))
    }

    private fun buildOptions(immediate: Boolean): AppUpdateOptions {
        return AppUpdateOptions.defaultOptions(if (immediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)
    }

    private fun phaseForCode(status: Int): UpdatePhase? = when (status) {
        // PENDING is folded into DOWNLOADING and CANCELED into FAILED. Any other code yields null
        // and is ignored by the callers.
        InstallStatus.PENDING, InstallStatus.DOWNLOADING -> UpdatePhase.DOWNLOADING
        InstallStatus.DOWNLOADED -> UpdatePhase.DOWNLOADED
        InstallStatus.INSTALLING -> UpdatePhase.INSTALLING
        InstallStatus.INSTALLED -> UpdatePhase.INSTALLED
        InstallStatus.FAILED, InstallStatus.CANCELED -> UpdatePhase.FAILED
        else -> null
    }

    data class Reconciliation(val fresh: Boolean, val operation: Work?) {
        /**
         * A fresh result serializes as ok and any other as unavailable.
         */
        fun toMap(): Map<String, Any?> = mapOf("status" to if (fresh) "ok" else "unavailable", "operation" to operation?.toMap())
    }
}
