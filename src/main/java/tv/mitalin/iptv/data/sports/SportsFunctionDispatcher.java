/*
 * Wraps a Function1 so it can be passed where a java.util.function.Function is expected. apply
 * sends the stored function and its argument to one of three static helpers, and andThen and
 * compose reuse the desugared default implementations.
 */
package tv.mitalin.iptv.data.sports;

import app.coroutines.types.Function1;

import j$.util.function.Function$_CC;

import java.util.function.Function;

// Adapts a function to java.util.function.Function; kind selects the provider callback.
public final class SportsFunctionDispatcher implements Function {
    public final int kind;
    public final Function1 source;

    public SportsFunctionDispatcher(int kind, Function1 function1) {
        this.kind = kind;
        this.source = function1;
    }

    public final Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object obj) {
        // Kinds 0 and 1 select the cached and cricket-score helpers. Every other value, including
        // negatives and anything above 2, falls through to the SportsDbPrimaryProvider helper.
        switch (kind) {
            case 0:
                return CachedSportsProvider$cached$2.applyFunction(source, obj);
            case 1:
                return EspnCricketFeed$currentScore$2.applyFunction(source, obj);
            default:
                return SportsDbPrimaryProvider.applyFunction(source, obj);
        }
    }

    public final Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
