package app.ui

/**
 * What an AutoRotateController waits for: a portrait screen turns to landscape when the device is
 * held landscape, a landscape screen turns back when it is held portrait again.
 */
enum class AutoRotateMode {
    TO_LANDSCAPE,
    TO_PORTRAIT,
}
