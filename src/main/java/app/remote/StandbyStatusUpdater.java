/*
 * Coroutine body run for each reachability value. It recolours root's background dot, green when
 * online and amber when not, and writes a standby message into statusText when offline. create()
 * stores the boolean argument in online, so each value runs on its own copy.
 */
package app.remote;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import app.ui.LayoutFactory;

public final class StandbyStatusUpdater extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public boolean online;
    public final View root;
    public final TextView statusText;

    public StandbyStatusUpdater(View root, TextView statusText, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.root = root;
        this.statusText = statusText;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        StandbyStatusUpdater updater = new StandbyStatusUpdater(this.root, this.statusText, completion);
        // The cast unboxes into a boolean field, so a null value throws before the body runs.
        updater.online = (Boolean) value;
        return updater;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((StandbyStatusUpdater) this.create(((Boolean) value).booleanValue(), (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.coroutines.intrinsics.CoroutineSingletons suspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);
        boolean online = this.online;
        GradientDrawable dot = LayoutFactory.createDot(1);
        dot.setColor(Color.parseColor(online ? "#22C55E" : "#F59E0B"));
        this.root.setBackground(dot);
        // The text is only written on the offline path, so going back online leaves whatever
        // statusText already shows.
        if (!online) {
            this.statusText.setText("TV Standby / Unreachable — Keep Lumora open on TV");
        }

        return kotlin.Unit.INSTANCE;
    }
}
