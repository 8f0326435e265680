package credentials.base

/**
 * Base of the credential exceptions; the message is the error message as text.
 */
abstract class BaseException(
    type: String,
    msg: CharSequence?,
) : Exception(msg?.toString())
