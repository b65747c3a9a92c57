/*
 * Adds execution to a bindable program: an insert that returns a long, and an update or delete
 * that returns an int.
 */
package app.db.config;

public interface SupportStatement extends SupportProgram {
    long executeInsert();

    int executeUpdateDelete();
}
