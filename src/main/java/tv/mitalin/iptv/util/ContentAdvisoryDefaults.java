package tv.mitalin.iptv.util;

import app.model.Lazy;

import app.model.Pair;

import app.collections.CollectionUtils;

import app.kotlin.SupportUtils;

import com.google.gson.Gson;

import j$.util.concurrent.ConcurrentHashMap;

public abstract class ContentAdvisoryDefaults {

    /**
     * Shared by all threads for the process lifetime; nothing in this class evicts entries.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static final Lazy lazyRatings = SupportUtils.createLazy(ClientFactory.fastClient);

    public static final Gson gson = new Gson();

    public static final Object contentDescriptors = CollectionUtils.mapOf(new Pair("SEXUAL_CONTENT", "Sex and nudity"), new Pair("VIOLENCE", "Violence"), new Pair("PROFANITY", "Profanity"), new Pair("ALCOHOL_DRUGS", "Alcohol and drugs"), new Pair("FRIGHTENING_INTENSE_SCENES", "Frightening scenes"));

    /**
     * A lower number means more severe: severe 0, moderate 1, mild 2.
     */
    public static final Object severityLevels = CollectionUtils.mapOf(new Pair("severe", 0), new Pair("moderate", 1), new Pair("mild", 2));
}
