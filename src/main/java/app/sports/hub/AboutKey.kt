package app.sports.hub

/** Team bio row — changes when the bio text does. */
internal data class AboutKey(val bio: String) : LabeledItem("about") {
    /**
     * Only the bio is printed; the "about" label is left out.
     */
    override fun toString(): String = "About(bio=$bio)"
}
