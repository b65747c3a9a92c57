/*
 * Sort key that returns the pair's second value unchanged, for ordering candidates by it.
 */
package tv.mitalin.iptv.addon

private object MetaCandidateSecondKey : (Pair<AddonRepository.Addon, Comparable<*>>) -> Comparable<*> {
    override fun invoke(p1: Pair<AddonRepository.Addon, Comparable<*>>): Comparable<*> = p1.second
}
