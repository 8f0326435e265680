/*
 * Declares the invalid node type error kind with its type string.
 */
package app.dom.errors

internal class InvalidNodeTypeError :
    ErrorType("androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR") {
    companion object
}
