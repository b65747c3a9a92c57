/*
 * Sets a window's cutout mode to 1, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, so content extends
 * into cutouts on the short edges.
 */
package tv.mitalin.iptv.util;

import android.view.WindowManager;

public abstract class WindowCutoutHelper {
    public static void setShortEdgesCutoutMode(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = 1;
    }
}
