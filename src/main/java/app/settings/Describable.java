package app.settings;

/** Provides a text description. */
public abstract class Describable {

    /**
     * Each subclass supplies its own text, and there is no default.
     */
    public abstract String describe();
}
