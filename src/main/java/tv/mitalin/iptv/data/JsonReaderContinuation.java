/*
 * Saved state of a suspended ApiClient.fetchEpgInfo call: an OkHttp response and a Gson JsonReader
 * stay in fields between resumptions. invokeSuspend stores the resumed value, sets the sign bit of
 * label and calls fetchEpgInfo again with null, zero and false arguments and this object.
 */
package tv.mitalin.iptv.data;

import com.google.gson.stream.JsonReader;

public final class JsonReaderContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public okhttp3.Response L$0;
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

    public JsonReaderContinuation(ApiClient apiClient, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = apiClient;
    }
}
