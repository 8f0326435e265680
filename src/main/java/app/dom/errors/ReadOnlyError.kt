/*
 * Declares the read-only error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class ReadOnlyError : ErrorType("androidx.credentials.TYPE_READ_ONLY_ERROR") {
    companion object
}
