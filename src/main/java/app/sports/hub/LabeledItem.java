/*
 * Abstract base that holds one name string, set once through its constructor.
 */
package app.sports.hub;

public abstract class LabeledItem {
    public final String name;

    public LabeledItem(String str) {
        this.name = str;
    }
}
