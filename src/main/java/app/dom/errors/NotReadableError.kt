/*
 * Declares the not-readable error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class NotReadableError : ErrorType("androidx.credentials.TYPE_NOT_READABLE_ERROR") {
    companion object
}
