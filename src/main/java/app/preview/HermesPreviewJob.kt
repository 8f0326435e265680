/*
 * Pairs a signal with a generation string and the time it was received.
 */
package app.preview

internal data class PreviewJob(
    val signal: HermesSignal,
    val generation: String,
    val receivedAt: Long,
)
