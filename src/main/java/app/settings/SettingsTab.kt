package app.settings

/**
 * The pages of the settings hub. SettingsHubActivity.goBack and the page-change receivers match
 * pages by ordinal, so the order of the constants is part of the navigation.
 */
enum class SettingsTab {
    MAIN,
    EPG,
    APPEARANCE,
    PLAYLISTS,
    PLAYLIST_DETAIL,
    PLAYLIST_PARAMETERS,
    PLAYLIST_REORDER,
    CUSTOM_GROUPS,
    CUSTOM_GROUP_DETAIL,
    GENERAL,
    REMOTE,
    PLAYBACK,
    ADDONS,
    ACCOUNT,
    PARENTAL,
    OTHER,
    ABOUT,
    PROFILES,
    ARCHITECTURE,
    SUB_CHOICE,
    MESSAGE,
    TEXT_INPUT,
    MULTI_CHOICE,
    CONFIRM,
    PIN_GATE,
}
