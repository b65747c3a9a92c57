/*
 * Continuation for DriveBackupStore.revokeAccess: it stores the result, sets the top bit of label
 * and calls revokeAccess again. A suspension marker passes straight back; any other value is
 * wrapped in N0.h_2.
 */
package tv.mitalin.iptv.data;

public final class DriveHashContinuation extends T0.c_2 {
    public Object result;
    public int label;
    public final DriveBackupStore store;

    public DriveHashContinuation(DriveBackupStore store, T0.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        obj = store.revokeAccess(null, this);

        if (obj == S0.a_2.COROUTINE_SUSPENDED) {
            return obj;
        }
        return new N0.h_2(obj);
    }
}
