/*
 * Packs three process facts into a map under fixed keys; mapOf keeps insertion order, so pid,
 * processStartMs and bootCount serialize in that order.
 */
package app.platform

object ProcessFingerprint {
    /**
     * Identifies the running process. processStartMs is elapsed realtime since boot, so it only
     * tells processes apart together with the boot count.
     */
    fun fingerprint(
        pid: Int,
        processStartMs: Long,
        bootCount: Int,
    ): Map<String, Any?> =
        mapOf(
            "pid" to pid,
            "processStartMs" to processStartMs,
            "bootCount" to bootCount,
        )
}
