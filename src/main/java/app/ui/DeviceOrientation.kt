package app.ui

/** The coarse orientation AutoRotateListener reads from the sensor angle (OrientationGate's input). */
enum class DeviceOrientation {
    PORTRAIT,
    LANDSCAPE,
    UNKNOWN,
}
