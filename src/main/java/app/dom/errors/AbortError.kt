/*
 * Declares the abort error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class AbortError : ErrorType("androidx.credentials.TYPE_ABORT_ERROR") {
    companion object
}
