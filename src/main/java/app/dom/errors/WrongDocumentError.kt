/*
 * Declares the wrong document error kind with its fixed type string.
 */
package app.dom.errors

internal class WrongDocumentError :
    ErrorType("androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR") {
    companion object
}
