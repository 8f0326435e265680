/*
 * Declares the in-use attribute error kind with its fixed type string.
 */
package app.dom.errors

internal class InUseAttributeError :
    ErrorType("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR") {
    companion object
}
