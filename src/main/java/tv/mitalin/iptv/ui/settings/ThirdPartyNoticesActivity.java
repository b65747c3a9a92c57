/*
 * Builds a scrollable notices screen entirely in code: a themed vertical layout holding a title
 * and a text view. The text view starts with a loading message and is handed to launchLoadText.
 * The scroll view is made focusable and given focus, so remote or keyboard input can scroll it as
 * soon as the screen opens.
 */
package tv.mitalin.iptv.ui.settings;

import app.ui.AppearanceHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.LoadTextCoroutineKt;

import app.host.HostActivity;

public final class ThirdPartyNoticesActivity extends HostActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views created afterwards pick it up.
        // Applying it later would leave the default theme on the first inflation.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme);
        super.onCreate(savedInstanceState);
        // Converts 24dp to pixels with the display density. At density 2.0 this gives 48 px, which
        // is used for all four layout paddings, and the title's bottom padding is half of that, 24
        // px.
        int iDp = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.rgb(13, 17, 23));
        linearLayout.setPadding(iDp, iDp, iDp, iDp);
        TextView textViewSubhead = new TextView(this);
        textViewSubhead.setText("Third-party notices");
        textViewSubhead.setTextSize(22.0f);
        // -1 is opaque white as a packed ARGB int.
        textViewSubhead.setTextColor(-1);
        textViewSubhead.setPadding(0, 0, 0, iDp / 2);
        linearLayout.addView(textViewSubhead);
        final TextView textViewSpSize = new TextView(this);
        textViewSpSize.setTextSize(13.0f);
        textViewSpSize.setTextColor(-3355444);
        textViewSpSize.setText("Loading notices...");
        ScrollView scrollViewFocusable = new ScrollView(this);
        scrollViewFocusable.setFocusable(true);
        scrollViewFocusable.addView(textViewSpSize, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the scroll view fill whatever vertical space the title
        // leaves.
        linearLayout.addView(scrollViewFocusable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(linearLayout);
        // Focus is requested only after the layout is set as content, so the scroll view is part
        // of the window when it asks for focus.
        scrollViewFocusable.requestFocus();
        // Loading starts last, after the placeholder text and the view tree are in place, and it
        // receives the same text view shown inside the scroll view.
        LoadTextCoroutineKt.launchLoadText(this, textViewSpSize);
    }
}
