/*
 * Groups an optional account, a lifetime, a set of routes and a generation string as one value.
 */
package app.preview

internal data class RecoveryAuthority(
    val account: String?,
    val lifetime: String,
    val routes: Set<String>,
    val generation: String,
)
