/*
 * Declares the namespace error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class NamespaceError : ErrorType("androidx.credentials.TYPE_NAMESPACE_ERROR") {
    companion object
}
