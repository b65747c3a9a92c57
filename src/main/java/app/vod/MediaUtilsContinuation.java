/*
 * Saved state of a suspended searchCatalog call, keeping its query and strict flag between
 * resumptions.
 */
package app.vod;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MediaUtilsContinuation extends ContinuationImpl {
    public String query;
    public boolean strict;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit flags a resume, so searchCatalog uses this saved state rather than the null
        // arguments.
        this.label |= Integer.MIN_VALUE;
        return SearchSuggestionsFetcher.searchCatalog(null, null, null, false, this);
    }

    public MediaUtilsContinuation(Continuation $completion) {
        super($completion);
    }
}
