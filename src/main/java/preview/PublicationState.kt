/*
 * Handle and flag change together under this object's monitor; volatile fields are read outside
 * it.
 */
package preview

/** One worker's publication: its status and the handle that cancels a scheduled publication. */
internal class PublicationState {
    @Volatile var status: String? = null
    @Volatile var cancelled = false
    var cancel: () -> Unit = {}
}
