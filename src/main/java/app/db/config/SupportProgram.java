/*
 * Declares positional binding of blob, double, long, null and string values into a compiled
 * program, which can be closed as a Closeable.
 */
package app.db.config;

import java.io.Closeable;

public interface SupportProgram extends Closeable {
    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);
}
