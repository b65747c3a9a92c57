/*
 * Keeps previews whose type equals the given type, ignoring case, and that the repository permits
 * for their type and classification.
 */
package tv.mitalin.iptv.addon

private class PermittedTypeFilter(
    private val type: String,
    private val repository: AddonRepository,
) : (MetaPreview) -> Boolean {
    override fun invoke(p1: MetaPreview): Boolean = p1.type.equals(type, ignoreCase = true) && repository.permitted(p1.type, p1.classification)
}
