/*
 * Mirrors the web config's addon list into the local AddonStore. A first pass caches a placeholder
 * manifest for each addon with a non-blank manifest URL, no cached manifest and a non-blank name;
 * a second pass collects every non-blank manifest URL for replaceUrlsFromWeb. When that reports a
 * change, the addon meta and catalogue caches are cleared and the URL count is returned;
 * otherwise, or with a null config or addon list, the result is 0.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import tv.mitalin.iptv.addon.AddonCatalogCache;
import tv.mitalin.iptv.addon.AddonManifest;
import tv.mitalin.iptv.addon.AddonMetaCache;
import tv.mitalin.iptv.addon.AddonStore;

public final class WebAddonSync extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final WebConfig config;
    public final Context context;

    public WebAddonSync(WebConfig webConfig, Context context, Continuation<Object> continuation) {
        super(2, continuation);
        this.config = webConfig;
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> continuation) {
        final WebAddonSync webAddonSync;
        webAddonSync = new WebAddonSync(config, context, (Continuation<Object>) continuation);
        webAddonSync.scope = obj;
        return webAddonSync;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((WebAddonSync) create((CoroutineScope) obj, (Continuation<?>) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume result is rethrown before syncing; the int from sync becomes the
        // coroutine's result.
        ResultKt.throwOnFailure(obj);
        return sync(this.config, this.context);
    }

    /** The body of the lambda, callable without a coroutine (ProfileSync runs it on IO). */
    public static int sync(WebConfig config, Context context) {
        if (config != null) {
            List<WebAddon> addons = config.getAddons();
            if (addons != null) {
                AddonStore store = new AddonStore(context);
                Iterator<WebAddon> iterator = addons.iterator();

                // Cache a placeholder manifest for web addons that have none yet.
                while (iterator.hasNext()) {
                    WebAddon addon = iterator.next();
                    String url = addon.getManifestUrl();
                    if (isBlank(url)) {
                        url = null;
                    }
                    // Blank URLs count as absent, and an already cached manifest is never
                    // overwritten, so a rerun only fills gaps.
                    if (url == null || store.cachedManifest(url) != null || isBlank(addon.getName())) {
                        continue;
                    }
                    String id = addon.getId();
                    // An addon with a blank ID uses its manifest URL as the manifest ID, so ID " "
                    // with URL u gives u.
                    String manifestId = isBlank(id) ? url : id;
                    String name = addon.getName();
                    String logoUrl = addon.getLogoUrl();
                    // The placeholder carries the types movie and series, version 1.0.0, an empty
                    // string, the addon's logo URL and empty lists.
                    List listOf = CollectionsKt.listOf(new String[]{"movie", "series"});
                    List emptyList = CollectionsKt.emptyList();
                    store.cacheManifest(url,
                            new AddonManifest(manifestId, name, "1.0.0", "", logoUrl, null, emptyList, listOf, emptyList, null));
                }

                // This pass ignores names and cache state, so addons skipped above still count,
                // and duplicates are kept; URLs "a", " ", "b" give [a, b] and, on change, a return
                // of 2.
                ArrayList<String> urls = new ArrayList<>();
                Iterator<WebAddon> urlIterator = addons.iterator();

                while (urlIterator.hasNext()) {
                    String manifestUrl = urlIterator.next().getManifestUrl();
                    if (isBlank(manifestUrl)) {
                        manifestUrl = null;
                    }
                    if (manifestUrl != null) {
                        urls.add(manifestUrl);
                    }
                }

                // The second argument is true only when the config has no server revision.
                if (store.replaceUrlsFromWeb(urls, config.getServerRevision() == null)) {
                    AddonMetaCache.INSTANCE.clear();
                    AddonCatalogCache.INSTANCE.clear(context);
                    // A return of 0 can mean no change, or an empty URL list that did change.
                    int size = urls.size();
                    return size;
                }
                return 0;
            }
        }
        return 0;
    }

    /** A null or blank text counts as absent. */
    private static boolean isBlank(String text) {
        return text == null || StringsKt.isBlank(text);
    }
}
