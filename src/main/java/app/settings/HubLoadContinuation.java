/*
 * Carries the state of a suspended SettingsHubActivity.loadHub call. Its fields give loadHub a
 * place to keep the activity, its stores and the pending keys across suspension points, and
 * invokeSuspend resumes the call by invoking loadHub again with this same object.
 */
package app.settings;

import app.coroutines.ContextContinuation;
import java.util.Set;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.GroupOrderStore;
import tv.mitalin.iptv.data.GroupSettingsStore;
import tv.mitalin.iptv.data.ParentalPolicy;
import tv.mitalin.iptv.data.PlaylistSettingsStore;
import tv.mitalin.iptv.data.ProfileRepository;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class HubLoadContinuation extends ContextContinuation {
    public int stateFlags;
    public int step;
    public Object result;
    public SettingsHubActivity hubActivity;
    public ProfileRepository cacheStore;
    public PlaylistSettingsStore primaryStore;
    public PlaylistSettingsStore secondaryStore;
    public ParentalPolicy policy;
    public GroupSettingsStore remoteRepository;
    public CatalogueCache localRepository;
    public GroupOrderStore groupRepository;
    public Set pendingKeys;

    public HubLoadContinuation(SettingsHubActivity activity, ContextContinuation continuation) {
        super(continuation);
        this.activity = activity;
    }
    public final SettingsHubActivity activity;

        @Override public final Object invokeSuspend(Object obj) {
            this.result = obj;
            // Setting the sign bit of stateFlags lets loadHub tell a resumption apart from a fresh
            // call.
            this.stateFlags |= Integer.MIN_VALUE;
            // Passing this rather than a new continuation makes loadHub continue from the saved
            // state, and its return value goes straight back to the caller.
            return SettingsHubActivity.loadHub(activity, this);
        }
    }
