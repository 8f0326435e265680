/*
 * Declares the not-found error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class NotFoundError : ErrorType("androidx.credentials.TYPE_NOT_FOUND_ERROR") {
    companion object
}
