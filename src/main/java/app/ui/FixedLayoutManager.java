package app.ui;

import android.content.Context;

/**
 * g always returns -1; everything else comes from the base.
 */
public final class FixedLayoutManager extends androidx.recyclerview.widget.Q_2 {
    @Override
    public final int g() {
        return -1;
    }

    public FixedLayoutManager(Context context) {
        super(context);
    }
}
