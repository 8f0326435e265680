/*
 * Maps a view's position and the foreground state to one of three actions; only two combinations
 * lead to an action other than KEEP.
 */
package app.sandbox

// What to do with a WebView's host view given where it sits and whether an
// activity is in the foreground.
internal object ViewAttachPolicy {

    internal enum class Decision {
        PREPARE,
        REMOVE,
        KEEP
    }

    /**
     * Only a view in the host tree is removed; a platform view belongs to Flutter's embedding and
     * a detached view has no parent to leave.
     */
    fun shouldRemove(state: ViewAttachState): Boolean = state == ViewAttachState.HOST_TREE

    /**
     * Example: DETACHED in the foreground gives PREPARE, and HOST_TREE without a foreground
     * activity gives REMOVE; PLATFORM_VIEW, like every other pairing, gives KEEP.
     */
    fun decide(state: ViewAttachState, isForeground: Boolean): Decision =
        when {
            // A detached view is prepared into the foreground activity's tree.
            isForeground && state == ViewAttachState.DETACHED -> Decision.PREPARE
            // Without a foreground activity a view left in the host tree is taken out.
            !isForeground && shouldRemove(state) -> Decision.REMOVE
            else -> Decision.KEEP
        }
}
