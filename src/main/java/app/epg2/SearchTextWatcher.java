/*
 * TextWatcher whose onTextChanged acts by mode, with target and callback cast to a different type
 * for each mode. Mode 0 shows the target TextView when the text is non-empty and hides it
 * otherwise, then stores the text, passed through i1.k.h1, as the EpgGuideActivity's searchQuery
 * and calls applyFilter(true). Mode 1, set by the SearchBar constructor, reposts the D_2 target on
 * the handler held in searchBar.l unless searchBar.z is true. Any other mode hands the text to
 * SportsHubActivity.populateLeagueList. beforeTextChanged and afterTextChanged only read the mode.
 */
package app.epg2;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.D_2;
import androidx.leanback.widget.SearchBar;

import tv.mitalin.iptv.ui.epg.EpgGuideActivity;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final Object target;
    public final KeyEvent.Callback callback;

    public SearchTextWatcher(SearchBar searchBar, D_2 searchRunnable) {
        this.mode = 1;
        this.callback = searchBar;
        this.target = searchRunnable;
    }

    private final void handleAfterText(Editable editable) {
    }

    private final void handleEditable(Editable editable) {
    }

    private final void handleEditableChange(Editable editableObj) {
    }

    private final void handleBeforeChange(int start, int count, int after, CharSequence text) {
    }

    private final void handleOnChange(int start, int count, int after, CharSequence text) {
    }

    private final void handleTextChange(int start, int count, int after, CharSequence text) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int currentMode = this.mode;
    }


    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        int currentMode = this.mode;
    }


    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {

        switch (this.mode) {
            case 0:
                // A null text is treated as empty.
                CharSequence object = (text != null ? text.toString() : null);
                if (object == null) {
                    object = "";
                }

                // 0 is View.VISIBLE and 8 is View.GONE.
                int visibility = (object.length() > 0) ? 0 : 8;
                ((TextView)this.target).setVisibility(visibility);
                String query = i1.k.h1(object).toString();
                EpgGuideActivity activity = (EpgGuideActivity) (this.callback);
                activity.searchQuery = query;
                activity.applyFilter(true);
                return;
            case 1:
                SearchBar searchBar = (SearchBar)this.callback;
                if (!searchBar.z) {
                    Handler handler = searchBar.l;
                    // Removing any pending copy before posting leaves at most one queued run of
                    // the runnable.
                    handler.removeCallbacks(((D_2)this.target));
                    handler.post(((D_2)this.target));
                }
                return;
            default:
                // String.valueOf turns a null text into the string "null".
                SportsHubActivity.populateLeagueList(((LinearLayout)this.target), (SportsHubActivity)this.callback, String.valueOf(text));

        }
    }

    /**
     * Constructor for mode 0 and modes above 1: for mode 0, view must be a TextView and callback
     * an EpgGuideActivity; otherwise they must be a LinearLayout and a SportsHubActivity, or
     * onTextChanged throws ClassCastException.
     */
    public SearchTextWatcher(View view, androidx.appcompat.app.AppCompatActivity callback, int mode) {
        this.mode = mode;
        this.target = view;
        this.callback = callback;
    }

}
