/*
 * Value holder for one guide list row: a label, an optional programme and a header flag. Equality
 * and hashing use all three fields, and toString also prints an action slot that is always null.
 */
package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme

public class GuideListItem(public val text: String, public val programme: EpgTimelineProgramme? = null, public val header: Boolean = false) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuideListItem) return false
        return text == other.text && programme == other.programme && header == other.header
    }

    // The always-null action slot hashes as 0, hence the 31 * 31 factor.
    override fun hashCode(): Int = (text.hashCode() * 31 + (programme?.hashCode() ?: 0)) * 961 + header.hashCode()

    override fun toString(): String = "Item(text=$text, programme=$programme, action=null, header=$header)"
}
