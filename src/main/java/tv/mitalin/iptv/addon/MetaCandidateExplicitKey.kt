/*
 * Sort key that gives 0 to addons with an explicit meta manifest and 1 otherwise, so ascending
 * order puts them first; a null manifest gets 1.
 */
package tv.mitalin.iptv.addon

private object MetaCandidateExplicitKey :
    (Pair<AddonRepository.Addon, Comparable<*>>) -> Comparable<*> {
    override fun invoke(p1: Pair<AddonRepository.Addon, Comparable<*>>): Comparable<*> =
        if (p1.first.manifest?.isExplicitMetaAddon() == true) 0 else 1
}
