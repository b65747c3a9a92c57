/*
 * Coroutine body that starts cover image loading for a list of catalogue items, launching one
 * child coroutine per item inside its own scope. Each child gets the same adapter, image loader
 * and context, and the same requested width and height, so all covers are requested at one size.
 * Because the children belong to this scope, the launching job finishes only once every child has
 * finished, and cancelling it cancels them all.
 */
package app.vod;

import android.content.Context;

import coil.ImageLoader;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SeriesCoverLoadLambda extends SuspendLambda implements Function2 {
    public final List $items;
    public final ImageLoader $imageLoader;
    public final VodGridAdapter $coverLoader;
    public final Context $context;
    public final int $requestHeight;
    public final int $requestWidth;
    public Object scope;

    public SeriesCoverLoadLambda(List $items, VodGridAdapter $coverLoader, int $requestWidth, int $requestHeight, ImageLoader $imageLoader, Context $context, Continuation $completion) {
        super(2, $completion);
        this.$items = $items;
        this.$coverLoader = $coverLoader;
        this.$requestWidth = $requestWidth;
        this.$requestHeight = $requestHeight;
        this.$imageLoader = $imageLoader;
        this.$context = $context;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        // The new instance keeps the launch scope, so the loop can attach its children to it.
        SeriesCoverLoadLambda anon = new SeriesCoverLoadLambda(this.$items, this.$coverLoader, this.$requestWidth, this.$requestHeight, this.$imageLoader, this.$context, $completion);
        anon.scope = value;
        return anon;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        SeriesCoverLoadLambda lambda = (SeriesCoverLoadLambda) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // The body's return value is dropped, and callers always get Unit.
        lambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure($result);
        CoroutineScope $this$launch = (CoroutineScope) this.scope;
        // One child coroutine per item
        for (ContentItem item : (List<ContentItem>) this.$items) {
            CoroutineScope $this$launch2 = $this$launch;
            Context context = this.$context;
            VodGridAdapter $coverLoader = this.$coverLoader;
            int $requestWidth = this.$requestWidth;
            int $requestHeight = this.$requestHeight;
            ImageLoader $imageLoader = this.$imageLoader;
            // Mask 3 makes launch$default use its default context and default start mode in place
            // of the two null arguments. An empty item list launches nothing.
            kotlinx.coroutines.BuildersKt.launch$default($this$launch2, null, null, new ItemCoverLoadLambda(item, $coverLoader, $requestWidth, $requestHeight, $imageLoader, context, null), 3, null);
        }
        return Unit.INSTANCE;
    }
}
