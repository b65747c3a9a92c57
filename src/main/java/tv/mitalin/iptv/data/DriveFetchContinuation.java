/*
 * Continuation for DriveBackupStore.listDriveFiles: it stores the result, sets the top bit of
 * label and calls listDriveFiles again. A suspension marker passes straight back; any other value
 * is wrapped in N0.h_2.
 */
package tv.mitalin.iptv.data;

public final class DriveFetchContinuation extends T0.c_2 {
    public Object result;
    public int label;
    public final DriveBackupStore store;

    public DriveFetchContinuation(DriveBackupStore store, T0.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        Object value = store.listDriveFiles(null, this);
        if (value == S0.a_2.COROUTINE_SUSPENDED) {
            return value;
        }
        return new N0.h_2(value);
    }
}
