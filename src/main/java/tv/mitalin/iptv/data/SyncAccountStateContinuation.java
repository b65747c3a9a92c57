/*
 * Suspended state for AccountSyncManager.syncAccountState, keeping three objects, a string and an
 * s1.g_2 between resumptions. invokeSuspend stores the resumed value, sets the sign bit of label
 * and calls syncAccountState again with this object.
 */
package tv.mitalin.iptv.data;

public final class SyncAccountStateContinuation extends T0.c_2 {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public String L$3;
    public s1.g_2 L$4;
    public int label;
    public Object result;
    public final AccountSyncManager this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.syncAccountState(null, null, null, this);
    }

    public SyncAccountStateContinuation(AccountSyncManager accountSyncManager2, T0.c_2 continuation) {
        super(continuation);
        this.this$0 = accountSyncManager2;
    }
}
