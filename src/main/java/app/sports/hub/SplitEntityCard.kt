package app.sports.hub

import android.view.View

/** Handles to the two interactive halves of a split entity card. */
            class SplitEntityCard internal constructor() {

                /**
                 * Each stays null until set, so callers null-check before focusing.
                 */
                var container: View? = null

                var mainBtn: View? = null

                var starBtn: View? = null
            }
