/*
 * Connects Flutter method and event channels to the Hermes preview logic. register() recovers
 * direct boot and then installs this object as the handler for both channels. dispose() removes
 * both handlers again. Each method call is first offered to FcmChannelHandler and otherwise
 * dispatched by name. Each branch checks its argument map and replies with success or one of the
 * fixed error codes declared below. While a Dart stream listener is attached, HermesFcmDispatcher
 * events are forwarded through eventSink. Store writes that check ownership or switch accounts run
 * under PreviewHelper.lock.
 */
package app.preview

import android.content.Context
import com.jalvinex.unboundchat.hermes.DirectBootWake
import com.jalvinex.unboundchat.hermes.HermesEventParser
import com.jalvinex.unboundchat.hermes.HermesFcmDispatcher
import com.jalvinex.unboundchat.hermes.HermesSession
import com.jalvinex.unboundchat.hermes.NotificationGate
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Error codes passed as the code of result.error. Each one matches one validation or persistence
 * failure below, and none is sent with a message or details.
 */
private const val invalidNotificationStrings = "invalid_notification_strings"
private const val invalidPreview = "invalid_preview"
private const val invalidPreviewCredential = "invalid_preview_credential"
private const val invalidPreviewEnabled = "invalid_preview_enabled"
private const val invalidPreviewGateway = "invalid_preview_gateway"
private const val invalidSignal = "invalid_signal"
private const val invalidPreviewContext = "invalid_preview_context"
private const val previewEnabledSaveFailed = "preview_enabled_save_failed"
private const val notificationStringsSaveFailed = "notification_strings_save_failed"
private const val previewCredentialClearFailed = "preview_credential_clear_failed"
private const val invalidPreviewAccount = "invalid_preview_account"
private const val previewAccountSaveFailed = "preview_account_save_failed"
private const val previewCredentialSaveFailed = "preview_credential_save_failed"
private const val previewContextSaveFailed = "preview_context_save_failed"
private const val signalAckFailed = "signal_ack_failed"
/**
 * The only mutable state is eventSink, which is set from onListen until onCancel or dispose.
 */
internal class PreviewChannelHandler(
    private val context: Context,
    private val methodChannel: MethodChannel,
    private val eventChannel: EventChannel,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * The dispatcher listener reads this each time an event arrives, so once it is null, events
     * are dropped instead of sent.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Direct boot recovery finishes before the handlers are attached, so it is done before any
     * Dart call or stream subscription on these channels can reach this object.
     */
    fun register() {
        DirectBootWake.recoverDirectBoot(context)
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }
    /**
     * Serves the "currentInstallationId" method, and FcmChannelHandler sends the reply through
     * result.
     */
    fun replyInstallationId(result: MethodChannel.Result) {
        FcmChannelHandler.requestInstallationId(context, result)
    }
    /**
     * The dispatcher listener is cleared before the sink, and the channel handlers are removed
     * last. After that, calls on these channels no longer reach this object.
     */
    fun dispose() {
        FcmChannelHandler.detach()
        HermesFcmDispatcher.setListener(null)
        eventSink = null
        eventChannel.setStreamHandler(null)
        methodChannel.setMethodCallHandler(null)
    }
    /**
     * HermesFcmDispatcher holds a single listener, so a new subscription replaces both the sink
     * and the listener.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        HermesFcmDispatcher.setListener { event ->
            eventSink?.success(event)
        }
    }
    /**
     * Clearing the listener as well as the sink means the dispatcher no longer calls into this
     * object after the Dart side cancels.
     */
    override fun onCancel(arguments: Any?) {
        HermesFcmDispatcher.setListener(null)
        eventSink = null
    }
    /**
     * FcmChannelHandler sees every call first. When it reports the call as handled, none of the
     * branches below run, so any method name it claims never reaches them.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (FcmChannelHandler.handleCall(context, call, result)) return
        when (call.method) {
            "currentInstallationId" -> replyInstallationId(result)
            "pendingSignals" -> result.success(
                HermesFcmDispatcher.signalStore(context).snapshot().map(HermesSignal::toTransportMap),
            )
            "acknowledgeSignal" -> {
                // A missing or non-map argument becomes an empty map and still goes to
                // parseEnvelope. If that returns null, the reply is invalid_signal.
                val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                val signal = HermesEventParser.parseEnvelope(arguments)
                if (signal == null) {
                    result.error(invalidSignal, null, null)
                } else {
                    // Only a failed persist is an error. Removing a signal that is already gone
                    // counts as success, so acknowledging the same signal twice succeeds both
                    // times.
                    when (HermesFcmDispatcher.signalStore(context).remove(signal)) {
                        RemoveResult.PERSISTENCE_FAILED -> result.error(
                            signalAckFailed,
                            null,
                            null,
                        )
                        RemoveResult.ACKNOWLEDGED,
                        RemoveResult.ALREADY_ABSENT,
                        -> result.success(null)
                    }
                }
            }
            "showPreview" -> {
                // parseEvent returns a signal and preview pair, or null for malformed arguments.
                val event = PreviewHelper.parseEvent(call.arguments)
                if (event == null) {
                    result.error(invalidPreview, null, null)
                } else {
                    val (signal, preview) = event
                    val store = store()
                    // A null claim schedules nothing, yet the call still replies success. A
                    // non-null claim pairs the claimed signal with an identifier.
                    val claim = store.claimSignalPreview(signal)
                    if (claim != null) {
                        val (claimed, identifier) = claim
                        // allowed is a lambda, so canShowPreview is checked whenever
                        // NotificationGate calls it, not at scheduling time.
                        NotificationGate.schedule(
                            signal = claimed,
                            preview = preview,
                            allowed = { store.canShowPreview(claimed, identifier) },
                            notifier = PreviewNotifier(context),
                        )
                    }
                    // The reply is sent right away and does not wait for any notification to be
                    // shown.
                    result.success(null)
                }
            }
            "drainPreviewOutcomes" -> result.success(
                store().drainOutcomes() +
                    WakeCounter.drainCounters(DirectBootWake.directBootPreferences(context)),
            )
            "drainPreviewRemintRequests" ->
                result.success(store().drainRemintRequests())
            "drainServerAlertOutcomes" ->
                result.success(ServerAlertOutcomes.drainOutcomes(context))
            "setPreviewEnabled" -> {
                val arguments = call.arguments as? Map<String, Any?>
                val enabled = arguments?.get("enabled") as? Boolean
                val devicePreviewsEnabled = arguments?.get("devicePreviewsEnabled")
                // Because && binds tighter than ||, this rejects a missing or non-Boolean enabled,
                // or a devicePreviewsEnabled that is present, non-null and not a Boolean. For
                // example, {"enabled": true, "devicePreviewsEnabled": "yes"} is rejected, while
                // {"enabled": true} passes.
                if (enabled == null || devicePreviewsEnabled != null && devicePreviewsEnabled !is Boolean) {
                    result.error(invalidPreviewEnabled, null, null)
                } else if (
                    PrivacyGuard.applyDevicePreviews(
                        arguments ?: emptyMap<String, Any?>(),
                        enabled,
                        this::store,
                        ::previewPrivacyChanged,
                    )
                ) {
                    // applyDevicePreviews gets the store and the privacy path as functions, and
                    // its Boolean result decides between success and preview_enabled_save_failed.
                    result.success(null)
                } else {
                    result.error(previewEnabledSaveFailed, null, null)
                }
            }
            "setPreviewAccount" -> {
                // The map must contain exactly the key "account", with a null value or a non-empty
                // string of at most 200 characters. {"account": "a", "x": 1} fails on the extra
                // key, while {"account": null} passes.
                val arguments = call.arguments as? Map<String, Any?>
                val account = arguments?.get("account")
                val wellFormed =
                    arguments?.keys == setOf("account") &&
                        (account == null || account is String && account.isNotEmpty() && account.length <= 200)
                if (!wellFormed) {
                    result.error(invalidPreviewAccount, null, null)
                } else {
                    val store = store()
                    // needsAccountSwitch and the write run under one lock, so no other locked
                    // writer can change the account between the check and the write. A switch goes
                    // through the privacy path; otherwise storeAccount writes directly.
                    val saved = synchronized(PreviewHelper.lock) {
                        if (store.needsAccountSwitch(account as? String)) {
                            previewPrivacyChanged { it.storeAccount(account as? String) }
                        } else {
                            store.storeAccount(account as? String)
                        }
                    }
                    if (saved) result.success(null) else result.error(previewAccountSaveFailed, null, null)
                }
            }
            "setPreviewCredential" -> {
                val arguments = call.arguments as? Map<String, Any?>
                // Every field is cast with as?, so a value of the wrong type counts the same as a
                // missing one. account and ownerLifetime are optional.
                val gatewayId = arguments?.get("gatewayId") as? String
                val deviceId = arguments?.get("deviceId") as? String
                val credential = arguments?.get("credential") as? String
                // Any Number is accepted and then truncated by toLong, so an expiresAt of 1.9 is
                // stored as 1.
                val expiresAt = arguments?.get("expiresAt") as? Number
                val relayOrigin = arguments?.get("relayOrigin") as? String
                val account = arguments?.get("account") as? String
                val ownerLifetime = arguments?.get("ownerLifetime") as? String
                if (
                    gatewayId == null ||
                    deviceId == null ||
                    credential == null ||
                    expiresAt == null ||
                    relayOrigin == null
                ) {
                    result.error(invalidPreviewCredential, null, null)
                } else {
                    val saved = synchronized(PreviewHelper.lock) {
                        val store = store()
                        // When an owner lifetime is given, the credential is
                        // saved only if this session owns that lifetime.
                        if (
                            arguments?.containsKey("ownerLifetime") == true &&
                            (
                                !PrivacyGuard.isUuid(ownerLifetime) ||
                                    account == null ||
                                    !store.isOwnedBy(account, requireNotNull(ownerLifetime))
                            )
                        ) {
                            // An ownership mismatch is reported as preview_credential_save_failed,
                            // not as an invalid-argument code.
                            false
                        } else {
                            // The Boolean returned by saveCredential becomes the call's success or
                            // failure.
                            store.saveCredential(
                                HermesPreviewCredential(
                                    gatewayId = gatewayId,
                                    deviceId = deviceId,
                                    credential = credential,
                                    expiresAt = expiresAt.toLong(),
                                    relayOrigin = relayOrigin,
                                ),
                            )
                        }
                    }
                    if (saved) {
                        result.success(null)
                    } else {
                        result.error(previewCredentialSaveFailed, null, null)
                    }
                }
            }
            "setE2ePreviewContext" -> {
                val arguments = call.arguments as? Map<String, Any?>
                val account = arguments?.get("account")
                val gateways = arguments?.get("gateways") as? List<*>
                val enabled = arguments?.get("enabled") as? Boolean
                val ownerLifetime = arguments?.get("ownerLifetime") as? String
                val terminalPresent = arguments?.containsKey("terminal") == true
                val terminal = arguments?.get("terminal") as? Boolean
                // The argument keys must equal this set exactly, plus "terminal" only when that
                // key is present.
                val committedKeys = setOf(
                    "account", "gateways", "enabled", "ownerLifetime",
                )
                // Gateways may be empty but may hold at most 256 entries, each a non-empty string
                // of at most 200 characters. A present "terminal" must be a Boolean, so
                // {"account": "a", "gateways": ["g"], "enabled": true, "ownerLifetime": <uuid>}
                // passes, but adding "terminal": null fails.
                val wellFormed =
                    arguments?.keys == (if (terminalPresent) committedKeys + "terminal" else committedKeys) &&
                        (account == null || account is String && account.isNotEmpty() && account.length <= 200) &&
                        gateways != null &&
                        gateways.size <= 256 &&
                        gateways.all { it is String && it.isNotEmpty() && it.length <= 200 } &&
                        enabled != null &&
                        (!terminalPresent || terminal != null) &&
                        PrivacyGuard.isUuid(ownerLifetime)
                if (!wellFormed) {
                    result.error(invalidPreviewContext, null, null)
                } else {
                    // accepted is set only in the terminal branch after a successful store. In
                    // every other case the reply value is null.
                    var accepted: Map<String, Any?>? = null
                    val saved = synchronized(PreviewHelper.lock) {
                        val store = store()
                        // ownerLifetime cannot be null here, because wellFormed already required
                        // isUuid to accept it.
                        val owner = requireNotNull(ownerLifetime)
                        // With a terminal flag, only an enabled, non-terminal
                        // context this session may own is stored directly; any
                        // other goes through the privacy path.
                        if (terminalPresent) {
                            // With && binding tighter than ||, the privacy path is taken when
                            // enabled is false, terminal is true, or an account switch is needed
                            // and owner doesn't own the account. With enabled true, terminal false
                            // and no switch, storeContext is called directly even without an
                            // ownership check.
                            val stored = if (
                                enabled != true ||
                                    terminal == true ||
                                    store.needsAccountSwitch(account as? String) &&
                                    !store.isOwnedBy(account as? String, owner)
                            ) {
                                previewPrivacyChanged { it.storeContext(
                                    account = account as? String,
                                    ownerLifetime = owner,
                                    gateways = null,
                                    enabled = enabled == true,
                                    terminal = terminal == true,
                                ) }
                            } else {
                                // Both terminal calls pass gateways as null. The gateway list is
                                // saved only through DiagnosticsRecorder.saveContext in the branch
                                // without a terminal flag.
                                store.storeContext(
                                account = account as? String,
                                ownerLifetime = owner,
                                gateways = null,
                                enabled = enabled == true,
                                terminal = terminal == true,
                                )
                            }
                            // The reply echoes the stored owner, terminal and enabled values back
                            // to the caller.
                            accepted = if (stored) {
                                mapOf(
                                    "ownerLifetime" to owner,
                                    "terminal" to terminal,
                                    "enabled" to enabled,
                                )
                            } else {
                                null
                            }
                            stored
                        } else if (!store.isOwnedBy(account as? String, owner)) {
                            false
                        } else {
                            // Validation already ensured every gateway is a String, so
                            // filterIsInstance keeps the whole list.
                            DiagnosticsRecorder.saveContext(
                                context,
                                account as? String,
                                gateways.orEmpty().filterIsInstance<String>(),
                                enabled == true,
                            )
                        }
                    }
                    if (saved) result.success(accepted) else result.error(previewContextSaveFailed, null, null)
                }
            }
            "clearPreviewCredential" -> {
                val arguments = call.arguments as? Map<String, Any?>
                val gatewayId = arguments?.get("gatewayId")
                // gatewayId may be absent or a String, but its value is not used afterwards;
                // restoreSession gets the whole, possibly null, arguments map.
                if (gatewayId != null && gatewayId !is String) {
                    result.error(invalidPreviewGateway, null, null)
                } else if (
                    PrivacyGuard.restoreSession(arguments, this::store, ::previewPrivacyChanged)
                ) {
                    result.success(null)
                } else {
                    result.error(previewCredentialClearFailed, null, null)
                }
            }
            "setNotificationStrings" -> {
                // validStrings returns null for unusable input, which is reported as
                // invalid_notification_strings.
                val strings = NotificationStrings.validStrings(call.arguments)
                if (strings == null) {
                    result.error(invalidNotificationStrings, null, null)
                } else if (!NotificationStrings.writeStrings(NotificationStrings.openPreferences(context), strings)) {
                    result.error(notificationStringsSaveFailed, null, null)
                } else {
                    // Channels are refreshed only after the strings are written, and existing ones
                    // are not relocalized.
                    ChannelHelper.refresh(context, localizeExisting = false)
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
    /**
     * Each call fetches the session from DiagnosticsRecorder again. The same function is handed to
     * PrivacyGuard as this::store.
     */
    private fun store(): HermesSession = DiagnosticsRecorder.store(context)
    /**
     * Runs a preview store action through the privacy path of [DiagnosticsRecorder].
     */
    fun previewPrivacyChanged(action: (HermesSession) -> Boolean): Boolean =
        DiagnosticsRecorder.applyPreviewPrivacy(context, action)


}
