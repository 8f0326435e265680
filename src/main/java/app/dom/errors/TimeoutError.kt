/*
 * Declares the timeout error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class TimeoutError : ErrorType("androidx.credentials.TYPE_TIMEOUT_ERROR") {
    companion object
}
