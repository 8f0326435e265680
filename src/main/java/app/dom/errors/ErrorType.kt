package app.dom.errors

/**
 * Base type for the credential DOM error types; [type] holds the type string.
 */
internal sealed class ErrorType(
    open val type: String
)
