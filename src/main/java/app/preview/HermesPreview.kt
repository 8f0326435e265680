/*
 * Holds one message preview; text and media kind may be null.
 */
package app.preview

data class HermesPreview(
  val eventId: String,
  val eventClass: String,
  val title: String,
  val sender: String,
  val text: String?,
  val mediaKind: String?,
)
