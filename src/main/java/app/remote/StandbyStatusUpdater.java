package app.remote;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import app.ui.LayoutFactory;

public final class StandbyStatusUpdater extends T0.i_2 implements a1.p_2 {
    public boolean online;
    public final View root;
    public final TextView statusText;

    public StandbyStatusUpdater(View root, TextView statusText, R0.d_2 completion) {
        super(2, completion);
        this.root = root;
        this.statusText = statusText;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 completion) {
        StandbyStatusUpdater updater = new StandbyStatusUpdater(this.root, this.statusText, completion);
        // The Boolean received by create is stored here and read by invokeSuspend, so each
        // emission gets its own instance.
        updater.online = (Boolean) value;
        return updater;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        return ((StandbyStatusUpdater) this.create(((Boolean) value).booleanValue(), (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q(result);
        boolean online = this.online;
        GradientDrawable dot = LayoutFactory.createDot(1);
        // The dot is green when online and amber otherwise.
        dot.setColor(Color.parseColor(online ? "#22C55E" : "#F59E0B"));
        this.root.setBackground(dot);
        // Text is written only when offline. An online update changes just the dot, so the standby
        // message stays until something else replaces it.
        if (!online) {
            this.statusText.setText("TV Standby / Unreachable — Keep Lumora open on TV");
        }

        return N0.n_2.a;
    }
}
