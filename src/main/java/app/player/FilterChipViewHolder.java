/*
 * RecyclerView holder for a filter chip made of a single TextView. applyState restyles its font,
 * text colour, rounded background and border from the selected and focused flags. Each call builds
 * a new GradientDrawable, so nothing is carried over between calls.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import app.ui.LayoutFactory;
import androidx.recyclerview.widget.RecyclerView;
import app.addon.ui.SelectorAdapter;

public final class FilterChipViewHolder extends RecyclerView.ViewHolder {
    public final SelectorAdapter item;
    public final TextView label;

    public FilterChipViewHolder(SelectorAdapter selectorAdapter, TextView textView) {
        super(textView);
        this.item = selectorAdapter;
        this.label = textView;
    }

    public final void applyState(Context context, boolean selected, boolean focused) {
        // Style 1 is Typeface.BOLD and 0 is NORMAL, so either flag makes the label bold.
        Typeface create = Typeface.create("sans-serif-medium", (selected || focused) ? 1 : 0);
        TextView textView = this.label;
        textView.setTypeface(create);

        int textColor;
        // Selected wins over focused for the text colour: dark text on the light selected fill,
        // white (-1) when only focused, translucent white otherwise.
        if (selected) {
            textColor = Color.parseColor("#0D1017");
        } else {
            textColor = focused ? -1 : Color.parseColor("#CCFFFFFF");
        }
        textView.setTextColor(textColor);

        // The int casts below truncate each dimension to whole pixels.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius((int) LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 24));

        int bgColor;
        if (selected) {
            bgColor = Color.parseColor("#F5F5F5");
        } else if (focused) {
            bgColor = Color.parseColor("#283142");
        } else {
            bgColor = Color.parseColor("#1C222E");
        }
        gradientDrawable.setColor(bgColor);

        // A focused chip gets a 2dp border, cyan when also selected and white when not. An
        // unfocused selected chip gets no border at all, and an unfocused unselected one gets a
        // faint 1dp border.
        if (focused) {
            int strokeColor = selected ? Color.parseColor("#00E5FF") : -1;
            gradientDrawable.setStroke((int) LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 2), strokeColor);
        } else if (!selected) {
            gradientDrawable.setStroke((int) LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 1), Color.parseColor("#26FFFFFF"));
        }

        textView.setBackground(gradientDrawable);
    }
}
