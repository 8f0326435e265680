/*
 * Enumerates update phases: six ongoing and three terminal.
 */
package phase

/**
 * Phase of an in-app update operation, also the result of a consent flow. INSTALLED, FAILED and
 * DECLINED end an operation; wireName is the name sent over the channel.
 */
enum class UpdatePhase(val isTerminal: Boolean) {
    CONSENT(false),
    IMMEDIATE(false),
    DOWNLOADING(false),
    DOWNLOADED(false),
    COMPLETING(false),
    INSTALLING(false),
    INSTALLED(true),
    FAILED(true),
    DECLINED(true);

    /**
     * The lowercased constant name; for example, DOWNLOADED is sent as downloaded.
     */
    fun wireName(): String = name.lowercase()
}
