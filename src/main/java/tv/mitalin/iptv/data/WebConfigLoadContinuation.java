/*
 * Saved state of a suspended AccountSyncManager.fetchWebConfig call, which is reached statically,
 * so no owner field is kept. A manager, a context, a string, a WebConfig, a map and a long persist
 * between resumptions. invokeSuspend stores the resumed value, sets the sign bit of label and
 * calls fetchWebConfig again with this object.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import java.util.Map;

public final class WebConfigLoadContinuation extends T0.c_2 {
    public AccountSyncManager L$0;
    public Context L$1;
    public String L$2;
    public WebConfig L$3;
    public Map L$4;
    public long J$0;
    public int label;
    public Object result;

    public WebConfigLoadContinuation(R0.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        AccountSyncManager accountSyncManager = AccountSyncManager.instance;
        return AccountSyncManager.fetchWebConfig(null, null, null, null, 0L, this);
    }
}
