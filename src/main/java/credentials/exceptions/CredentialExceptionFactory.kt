package credentials.exceptions

import app.dom.errors.ErrorType
import credentials.errors.CredentialCreationException

/**
 * Creates DOM credential exceptions.
 *
 */
public abstract  class CredentialExceptionFactory internal constructor() {

    public companion object{

        /**
         * Creates an exception of the same kind as [type], carrying [domError] and
         * [errorMessage].
         *
         * @throws CredentialCreationException If [type] is of neither supported kind
         */
        @Throws(CredentialCreationException::class)
        private fun createException(
            domError: ErrorType,
            errorMessage: String,
            type: Any
        ): Any {

            // Only the class of [type] is used. Its own error and message are replaced by
            // [domError] and [errorMessage].
            return if (type is CreatePublicKeyCredentialDomException) {
                CreatePublicKeyCredentialDomException(
                    domError, errorMessage)
            } else if (type is CreateCredentialDomException) {
                    CreateCredentialDomException(domError, errorMessage)
            } else {
                // Any other class of [type] throws instead of producing a fallback.
                throw CredentialCreationException()
            }
        }

    }
}
