/*
 * Holds shared static state for content advisories: a concurrent cache, a lazily created OkHttp
 * client, a Gson instance and two fixed lookup maps. One map gives display labels for five
 * descriptor codes. The other ranks severity words from severe at 0 to mild at 2.
 */
package tv.mitalin.iptv.util;

import kotlin.Lazy;

import kotlin.LazyKt;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import com.google.gson.Gson;

import app.dispatch2.HttpClientFactory;

import java.util.Map;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

public abstract class ContentAdvisoryDefaults {

    public static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * The client is built on first access through HttpClientFactory.INSTANCE, not when the class
     * loads.
     */
    public static final Lazy<OkHttpClient> ratingsClient = LazyKt.lazy(HttpClientFactory.INSTANCE);

    public static final Gson gson = new Gson();

    public static final Map<String, String> contentDescriptors = MapsKt.mapOf(new Pair<>("SEXUAL_CONTENT", "Sex and nudity"), new Pair<>("VIOLENCE", "Violence"), new Pair<>("PROFANITY", "Profanity"), new Pair<>("ALCOHOL_DRUGS", "Alcohol and drugs"), new Pair<>("FRIGHTENING_INTENSE_SCENES", "Frightening scenes"));

    public static final Map<String, Integer> severityLevels = MapsKt.mapOf(new Pair<>("severe", 0), new Pair<>("moderate", 1), new Pair<>("mild", 2));
}
