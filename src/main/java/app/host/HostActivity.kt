package app.host

import androidx.appcompat.app.AppCompatActivity

/** The shared base class of the app's screens. */
open class HostActivity : AppCompatActivity()
