package credentials.exceptions

import credentials.base.BaseException

/**
 * An abstract Credential error class that requires each derived class to define
 * a non-empty type.
 *
 */
abstract class CredentialException constructor(
    /**
     * A unique type descriptor for this credential error type.
     */
    open val type: String,
    errorMessage: CharSequence?
) : BaseException(
    type = type,
    msg = errorMessage
) {

    init {
        // An empty type makes construction fail with IllegalArgumentException.
        require(this.type.isNotEmpty()) { "type must not be empty" }
    }

    public companion object
}
