package tv.mitalin.iptv.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.mitalin.iptv.addon.AddonCatalogCache;
import tv.mitalin.iptv.addon.AddonManifest;
import tv.mitalin.iptv.addon.AddonMetaCache;
import tv.mitalin.iptv.addon.AddonStore;

/**
 * Mirrors the web config's addon list into AddonStore. It returns the count of usable manifest
 * URLs when the store reports a change, and 0 otherwise.
 */
public final class WebAddonSync extends T0.i_2 implements a1.p_2 {
    public Object scope;
    public final WebConfig config;
    public final Context context;

    public WebAddonSync(WebConfig webConfig, Context context, R0.d_2 continuation) {
        super(2, continuation);
        this.config = webConfig;
        this.context = context;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        final WebAddonSync webAddonSync;
        webAddonSync = new WebAddonSync(config, context, continuation);
        webAddonSync.scope = obj;
        return webAddonSync;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((WebAddonSync) create((j1.B_2) obj, (R0.d_2) obj2)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        S0.a_2 coroutineSuspended = S0.a_2.COROUTINE_SUSPENDED;

        B1.m_2.Q(obj);
        WebConfig config = this.config;
        // A null config or a null addon list returns 0 without touching the store.
        if (config != null) {
            List<WebAddon> addons = config.getAddons();
            if (addons != null) {
                AddonStore store = new AddonStore(context);
                Iterator<WebAddon> iterator = addons.iterator();

                // Cache a placeholder manifest for web addons that have none yet.
                while (iterator.hasNext()) {
                    WebAddon addon = iterator.next();
                    String url = addon.getManifestUrl();
                    // A URL matching k0 is treated as absent.
                    if (i1.s_2.k0(url)) {
                        url = null;
                    }
                    // Skips addons with no URL, with a name matching k0, or with a manifest
                    // already cached. An existing cached manifest is never overwritten here.
                    if (url == null || store.cachedManifest(url) != null || i1.s_2.k0(addon.getName())) {
                        continue;
                    }
                    String id = addon.getId();
                    // The manifest id falls back to the URL when the id matches k0.
                    String manifestId = i1.s_2.k0(id) ? url : id;
                    String name = addon.getName();
                    String logoUrl = addon.getLogoUrl();
                    List listOf = O0.m_2.W(new String[]{"movie", "series"});
                    O0.u_2 emptyList = O0.u_2.e;
                    // The placeholder has version "1.0.0", no resources, and types movie and
                    // series.
                    store.cacheManifest(url,
                            new AddonManifest(manifestId, name, "1.0.0", "", logoUrl, null, emptyList, listOf, null, null, 800, null));
                }

                // The second pass collects every usable URL, including already-cached ones, in
                // config order, so the store receives the full list.
                ArrayList<String> urls = new ArrayList<>();
                Iterator<WebAddon> urlIterator = addons.iterator();

                while (urlIterator.hasNext()) {
                    String manifestUrl = urlIterator.next().getManifestUrl();
                    if (i1.s_2.k0(manifestUrl)) {
                        manifestUrl = null;
                    }
                    if (manifestUrl != null) {
                        urls.add(manifestUrl);
                    }
                }

                // The second argument is true only when the config has no server revision. Both
                // caches are cleared only when the store reports a change.
                if (store.replaceUrlsFromWeb(urls, config.getServerRevision() == null)) {
                    AddonMetaCache.INSTANCE.clear();
                    AddonCatalogCache.INSTANCE.clear(context);
                    int size = urls.size();
                    return new Integer(size);
                }
                return new Integer(0);
            }
        }
        return new Integer(0);
    }
}
