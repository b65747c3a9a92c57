/*
 * Abstract base for catalogue entries; each subclass supplies its own title.
 */
package app.vod;

public abstract class ContentItem {

    public abstract String getTitle();
}
