/*
 * Adapts a TwoArgFunction to java.util.function.BiFunction. apply hands the wrapped function and
 * both arguments to SportsWatchService.applyCombiner, and andThen uses the desugared default
 * implementation.
 */
package tv.mitalin.iptv.data.sports;

import app.coroutines.types.TwoArgFunction;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class SportsWatchCombiner implements BiFunction {
    public final TwoArgFunction service;

    public SportsWatchCombiner(TwoArgFunction twoArgFunction) {
        this.service = twoArgFunction;
    }

    public final BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        return SportsWatchService.applyCombiner(service, obj, obj2);
    }
}
