/*
 * Declares the security error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class SecurityError : ErrorType("androidx.credentials.TYPE_SECURITY_ERROR") {
    companion object
}
