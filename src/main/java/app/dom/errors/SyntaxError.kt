/*
 * Declares the syntax error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class SyntaxError : ErrorType("androidx.credentials.TYPE_SYNTAX_ERROR") {
    companion object
}
