/*
 * Declares the invalid character error kind with its fixed type string.
 */
package app.dom.errors

internal class InvalidCharacterError :
    ErrorType("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR") {
    companion object
}
