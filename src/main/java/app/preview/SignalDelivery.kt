package app.preview

internal interface SignalDelivery {
    fun isSuppressed(): Boolean
    fun isDeliverable(signal: HermesSignal): Boolean
    fun canPost(signal: HermesSignal): Boolean

    fun wrapDelivery(
        signal: HermesSignal,
        allowed: () -> Boolean,
        ready: () -> Unit,
        settled: () -> Unit,
    ): () -> Unit

    fun publishPreview(signal: HermesSignal, preview: HermesPreview)

    fun deliverWithFallback(signal: HermesSignal, release: () -> Unit, settled: () -> Unit)

    /// Atomic check-then-run: the check and the post run under one hold of
    /// the shared delivery lock.
    fun postIfAllowed(signal: HermesSignal, post: () -> Unit) {
        // An early return inside the block still releases the monitor; post runs while it is held.
        synchronized(DeliveryLock.monitor) {
            if (isSuppressed() || canPost(signal)) return
            post()
        }
    }
}
