/*
 * Contract for an engine that can toggle its audio, move to an index and be released.
 */
package tv.mitalin.iptv.ui.multiview;

public interface MultiviewEngine {
    void audible(boolean on);

    void moveTo(int index);

    void release();
}
