/*
 * Declares the unknown error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class UnknownError : ErrorType("androidx.credentials.TYPE_UNKNOWN_ERROR") {
    companion object
}
