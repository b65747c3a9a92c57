package app.addon.ui

/** One entry of the stream screen's provider filter; a null value is "All". */
data class ProviderItem(val value: String?)
