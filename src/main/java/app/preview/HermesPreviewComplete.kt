/*
 * Bundles a preview outcome with an optional pair and recovered previews.
 */
package app.preview

import com.jalvinex.unboundchat.hermes.HermesRecoveredPreview

internal data class HermesPreviewComplete(
  val outcome: String,
  val preview: Pair<*, *>?,
  val recovered: List<HermesRecoveredPreview>?,
)
