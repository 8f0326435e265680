/*
 * Declares the invalid modification error kind with its fixed type string.
 */
package app.dom.errors

internal class InvalidModificationError :
    ErrorType("androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR") {
    companion object
}
