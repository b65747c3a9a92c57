/*
 * One TextWatcher type serves several search screens, with kind choosing the screen and the cast
 * of the activity field. Kind 1 reacts after each edit, routing trimmed text to the live TV
 * controller's channel or group filter; the rest react in onTextChanged: 0 debounces an addon
 * search, 2 updates the organiser's query and reloads its list, and 3 or any higher value hands
 * the raw text to a search scheduler. beforeTextChanged does nothing for any kind.
 */
package app.addon.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import app.cast.DispatchTask;
import app.home.channels.ChannelTab;
import app.home.channels.LayoutMode;
import app.home.channels.LiveTvController;
import tv.mitalin.iptv.ui.addon.AddonSearchActivity;
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity;
import tv.mitalin.iptv.ui.search.SearchActivity;
import tv.mitalin.iptv.ui.vod.VodSearchActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final int kind;
    public final Object $activity;

    public SearchTextWatcher(int kind, Object activity) {
        this.kind = kind;
        this.$activity = activity;
    }

  public void afterTextChanged(Editable s) {
        switch (this.kind) {
            case 0: {
                return;
            }
            case 1: {
                // Text is trimmed, with null treated as empty, so leading or trailing spaces do
                // not change the filter.
                String query = s != null ? kotlin.text.StringsKt.trim((CharSequence) s.toString()).toString() : null;
                if (query == null) query = "";
                LiveTvController controller = (LiveTvController) this.$activity;
                // Channels are filtered unless the tab is not CHANNELS and either the layout is
                // compact or no group is active; then groups are filtered only on the GROUPS tab,
                // and on any other tab the text is dropped.
                if (controller.getTab() != ChannelTab.CHANNELS && (controller.currentLayoutMode() == LayoutMode.COMPACT || controller.getActiveGroupId() == null)) {
                    if (controller.getTab() == ChannelTab.GROUPS) {
                        controller.setGroupSearchQuery(query);
                        controller.filterGroups();
                    }
                } else {
                    controller.setChannelSearchQuery(query);
                    controller.filterChannels();
                }
                return;
            }
            default: {
                return;
            }
        }
    }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (this.kind) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                return;
            }
        }
    }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.kind) {
            case 0: {
                String query = s != null ? s.toString() : null;
                if (query == null) query = "";
                AddonSearchActivity activity = (AddonSearchActivity) this.$activity;
                Runnable pending = activity.searchRunnable;
                Handler handler = activity.handler;
                // Cancelling the pending search before posting a new one debounces typing: only
                // text left unchanged for 250 ms runs a DispatchTask.
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                activity.searchRunnable = new DispatchTask(activity, 10, query);
                handler.postDelayed(activity.searchRunnable, 250L);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                ChannelOrganiserActivity activity = (ChannelOrganiserActivity) this.$activity;
                // Returns early while the organiser reports it is ignoring search changes.
                if (activity.getIgnoreSearchChange()) return;
                boolean group = activity.getGroupMode();
                // String.valueOf turns a null sequence into the text "null" rather than an empty
                // string.
                String query = String.valueOf(s);
                if (group) activity.setGroupSearchQuery(query);
                else activity.setChannelSearchQuery(query);
                // The selection is cleared on every query change before the list reloads.
                activity.getSelectedIds().clear();
                activity.reloadList(true, true);
                return;
            }
            case 3: {
                String query = s != null ? s.toString() : null;
                if (query == null) query = "";
                kotlinx.coroutines.CoroutineScope coroutineScope = SearchActivity.searchScope;
                SearchActivity activity = (SearchActivity) this.$activity;
                activity.scheduleSearch(query);
                return;
            }
            default:
                break;
        }
        // Kinds above 3 leave the switch and reach the VOD search, scheduled with false as its
        // second argument.
        String query = s != null ? s.toString() : null;
        if (query == null) query = "";
        VodSearchActivity activity = (VodSearchActivity) this.$activity;
        activity.scheduleSearch(query, false);
    }
}
