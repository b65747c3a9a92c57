package tv.mitalin.iptv.data.sports;

import runtime.Results;

import app.context.Continuation;

import app.coroutines.types.NoArgFunction;

import java.util.concurrent.CancellationException;

public final class CompositeSportsProviderKt {
    // Runs the block, wrapping any failure except cancellation into a failure result.
    private static final <T> Object sportsAttempt(NoArgFunction block, Continuation continuation) {
        try {
            return block.invoke();
        } catch (CancellationException e) {
            // Rethrown so the calling coroutine still cancels; catching it would turn cancellation
            // into an ordinary failure result.
            throw e;
        } catch (Exception e2) {
            return Results.createFailure(e2);
        }
    }
}
