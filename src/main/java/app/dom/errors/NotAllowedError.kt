/*
 * Declares the not-allowed error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class NotAllowedError : ErrorType("androidx.credentials.TYPE_NOT_ALLOWED_ERROR") {
    companion object
}
