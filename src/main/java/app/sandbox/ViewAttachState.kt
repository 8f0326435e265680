/*
 * ViewAttachPolicy removes only HOST_TREE views and prepares only DETACHED ones.
 */
package app.sandbox

// Where a WebView's host view sits: no parent, inside Flutter's platform-view
// embedding, or in the activity's own view tree.
internal enum class ViewAttachState {
    DETACHED,
    PLATFORM_VIEW,
    HOST_TREE
}
