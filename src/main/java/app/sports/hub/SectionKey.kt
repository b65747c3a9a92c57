package app.sports.hub

data class SectionKey(val title: String) : AccountSettingsUploader("section:" + title) {

    override fun toString(): String = "Section(title=" + title + ")"
}
