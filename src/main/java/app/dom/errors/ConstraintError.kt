/*
 * Declares the constraint error kind, passing its type string to ErrorType.
 */
package app.dom.errors

internal class ConstraintError :
    ErrorType("androidx.credentials.TYPE_CONSTRAINT_ERROR") {
    companion object
}
