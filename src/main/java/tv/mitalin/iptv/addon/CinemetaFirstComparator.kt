/*
 * Orders addons so those whose URL contains the Cinemeta host, ignoring case, sort before all
 * others.
 */
package tv.mitalin.iptv.addon

class CinemetaFirstComparator<T> : Comparator<AddonRepository.Addon> {
    override fun compare(a: AddonRepository.Addon, b: AddonRepository.Addon): Int = compareValues(b.url.contains("v3-cinemeta.strem.io", ignoreCase = true), a.url.contains("v3-cinemeta.strem.io", ignoreCase = true))
}
