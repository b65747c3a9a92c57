/*
 * Holds the state of a suspended AccountSyncManager.performSync call between resumptions: two
 * flags, two objects, a SyncPayload, an s1.g_2 and a long. invokeSuspend records the resumed
 * value, sets the sign bit of label and calls performSync again with this object.
 */
package tv.mitalin.iptv.data;

public final class DiagnosticContinuation extends T0.c_2 {
    public boolean Z$0;
    public boolean Z$1;
    public Object L$0;
    public Object L$1;
    public SyncPayload L$2;
    public s1.g_2 L$3;
    public long J$0;
    public int label;
    public Object result;
    public final AccountSyncManager this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.performSync(null, null, null, false, false, this);
    }

    public DiagnosticContinuation(AccountSyncManager accountSyncManager, T0.c_2 continuation) {
        super(continuation);
        this.this$0 = accountSyncManager;
    }
}
