/*
 * List key for a section header, labelled with its title.
 */
package app.sports.hub

data class SectionKey(val title: String) : LabeledItem("section:" + title) {

    override fun toString(): String = "Section(title=" + title + ")"
}
