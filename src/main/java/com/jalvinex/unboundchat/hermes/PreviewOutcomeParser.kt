/*
 * Turns the untyped completion arguments from Dart into a HermesPreviewComplete with a whitelisted
 * outcome. Any shape or value check that fails yields malformed_body.
 */
package com.jalvinex.unboundchat.hermes

import app.preview.PreviewHelper
import app.preview.HermesPreviewComplete

private const val OUTCOME = "outcome"
private const val PREVIEW = "preview"

/** Validates the completion arguments of the preview entrypoint; anything unexpected becomes `malformed_body`. */
internal fun parseResult(
    arguments: Any?,
    recoveryResync: Boolean,
    gatewayId: String?,
): HermesPreviewComplete {
    val result = arguments as? Map<*, *>
    val rawOutcome = result?.get(OUTCOME) as? String
    // The keys must be exactly outcome and preview, so an extra or missing key makes the body
    // malformed.
    val shape = result?.keys == setOf(OUTCOME, PREVIEW)
    val outcome =
        rawOutcome.takeIf {
            shape && it in setOf("shown", "http_204", "timeout", "network_error")
        } ?: "malformed_body"
    val preview =
        if (outcome == "shown") {
            PreviewHelper.parseEvent(result?.get(PREVIEW))
        } else {
            null
        }
    // Starts as malformed and is upgraded only when the checks pass. For example, a resync with
    // three entries of which one fails to parse gives 2 ≠ 3 decoded entries, so the outcome stays
    // malformed_body and recovered stays null.
    var normalizedOutcome = "malformed_body"
    var recovered: List<HermesRecoveredPreview>? = null
    if (recoveryResync && outcome in setOf("shown", "http_204")) {
        val previewMap = result?.get(PREVIEW) as? Map<*, *>
        val raw = previewMap?.get("recovered") as? List<*>
        val decoded = raw?.mapNotNull { HermesRecoveredPreview.parse(it, gatewayId) }
        if (raw != null && raw.size <= 128 && decoded != null && decoded.size == raw.size) {
            recovered = decoded
            normalizedOutcome = outcome
        }
    } else if (outcome != "shown" || preview != null) {
        normalizedOutcome = outcome
    }
    return HermesPreviewComplete(
        outcome = normalizedOutcome,
        preview = preview,
        recovered = recovered,
    )
}
