/*
 * Pairs SQL text with a bindTo step that writes the query's arguments into a SupportProgram.
 */
package app.db.config;

public interface SupportQuery {
    void bindTo(SupportProgram program);

    String getSql();
}
