/*
 * Declares the no-modification-allowed error kind with its fixed type string.
 */
package app.dom.errors

internal class NoModificationAllowedError :
  ErrorType("androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR") {
    companion object
}
