/*
 * A wire value maps back to a constant only through wireName, never through name.
 */
package app.preview

/**
 * The kinds of queued signals; wireName is the "type" value of their transport maps.
 */
internal enum class SignalKind(val wireName: String) {
    WAKE("wake"),
    TAP("tap"),
    RESYNC("resync"),
}
