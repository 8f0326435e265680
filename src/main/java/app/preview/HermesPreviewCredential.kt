/*
 * Groups a credential with its gateway, device, expiry time and relay origin.
 */
package app.preview

internal data class HermesPreviewCredential(
  val gatewayId: String,
  val deviceId: String,
  val credential: String,
  val expiresAt: Long,
  val relayOrigin: String,
)
