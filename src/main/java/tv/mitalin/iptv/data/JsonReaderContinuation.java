package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonReader;

public final class JsonReaderContinuation extends T0.c_2 {
    public t1.I_2 L$0;
    public JsonReader L$1;
    public int label;
    public Object result;
    public final ApiClient this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchEpgInfo(null, 0L, 0L, null, null, false, null, this);
    }

    public JsonReaderContinuation(ApiClient apiClient, T0.c_2 continuation) {
        super(continuation);
        this.this$0 = apiClient;
    }
}
