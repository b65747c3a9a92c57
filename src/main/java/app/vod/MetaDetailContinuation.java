/*
 * Saved state of a suspended resolveMetaDetail call. The base URL, cache key, cached value, token,
 * refresh flag, response and lookup object are kept across each suspension.
 */
package app.vod;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MetaDetailContinuation extends ContinuationImpl {
    public String baseUrl;
    public String cacheKey;
    public Object cachedValue;
    public boolean forceRefresh;
    public Object response;
    public Object result;
    public int label;
    public MetaLookup syncService;
    public String token;

    public MetaDetailContinuation(Continuation $completion) {
        super($completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        MetaLookup instance = MetaLookup.INSTANCE;
        // The null and false arguments are only placeholders here; the sign bit set in label tells
        // resolveMetaDetail that it is resuming.
        return MetaLookup.resolveMetaDetail(null, null, null, false, this);
    }
}
