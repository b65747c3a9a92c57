/*
 * Continuation for EpgSourceLoader.loadFromSource: on resume it stores the result, marks
 * resultFlags and calls that method again with itself so it can continue from its saved state.
 */
package app.organiser;

import app.coroutines.ContextContinuation;

public final class LoaderContinuation extends ContextContinuation {
    public Object result;
    public int resultFlags;
    public final EpgSourceLoader loader;

    public LoaderContinuation(EpgSourceLoader loader, ContextContinuation completion) {
        super(completion);
        this.loader = loader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the top bit and leaves the lower bits of resultFlags
        // unchanged.
        this.resultFlags |= Integer.MIN_VALUE;
        return this.loader.loadFromSource(null, null, this);
    }
}
