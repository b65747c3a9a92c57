package app.ui

/** The design styles of lists and guide rows; [id] is the stored value. */
enum class DesignStyleChoice(val id: String, val label: String) {
    STANDARD("standard", "Standard"),
    MODERN("modern", "Modern"),
    GLASS("glass", "Glass"),
    MATTE("matte", "Matte"),
    MATTE_LAYERED("matte_layered", "Matte layered"),
    BROADCAST("broadcast", "Broadcast"),
}

/** The guide and list code calls the design style its channel kind. */
typealias ChannelKind = DesignStyleChoice
