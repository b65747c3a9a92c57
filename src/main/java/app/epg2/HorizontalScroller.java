/*
 * Abstraction over a view that can be scrolled horizontally to an absolute x offset.
 */
package app.epg2;

public interface HorizontalScroller {
    void scrollTo (int scrollX);
}
