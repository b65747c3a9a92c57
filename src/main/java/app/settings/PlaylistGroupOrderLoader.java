/*
 * A coroutine body that returns a playlist's category groups, merged through the group settings
 * store and then sorted by any order saved for that playlist. Categories come from CatalogueCache.
 * The saved order is a JSON list of strings stored in the "group_order" shared preferences and
 * parsed with Gson. A missing saved order leaves the merged list in the order mergeCategories
 * produced.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.playlist.SortOrderComparator;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.GroupSettingsStore;
import tv.mitalin.iptv.data.StringListTypeTokenB;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class PlaylistGroupOrderLoader extends T0.i_2 implements a1.p_2 {
   public final GroupSettingsStore repository;
   public final PlaylistEntity playlist;
   public final SettingsHubActivity activity;

   public PlaylistGroupOrderLoader(GroupSettingsStore repository, PlaylistEntity playlist, SettingsHubActivity activity, R0.d_2 continuation) {
      super(2, continuation);
      this.repository = repository;
      this.playlist = playlist;
      this.activity = activity;
   }

   @Override
   public final R0.d_2 create(Object value, R0.d_2 continuation) {
      PlaylistEntity playlist = this.playlist;
      SettingsHubActivity activity = this.activity;
      return new PlaylistGroupOrderLoader(repository, playlist, activity, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((PlaylistGroupOrderLoader) this.create((j1.B_2) scope, (R0.d_2) continuation)).invokeSuspend(N0.n_2.a);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      PlaylistEntity playlist = this.playlist;
      long id = playlist.getId();
      Context context;
      List categories = new CatalogueCache(context = this.activity).getCategories(playlist.getId());
      List savedOrder = O0.u_2.e;
      Object parsedOrder = savedOrder;
      // When getCategories returns null, the value first assigned to savedOrder is merged in its
      // place.
      List source = categories == null ? savedOrder : categories;
      List merged = repository.mergeCategories(id, source);
      SharedPreferences preferences = context.getSharedPreferences("group_order", 0);
      Gson gson = new Gson();
      // For a playlist with id 12 the key is "playlist_12". A missing key leaves savedOrder
      // unchanged.
      String json = preferences.getString("playlist_" + playlist.getId(), null);
      if (json != null) {
         Type type = new StringListTypeTokenB().getType();
         Object parsed;
         try {
            parsed = (List) gson.fromJson(json, type);
         } catch (Throwable e) {
            // Exceptions from Gson are caught so a corrupt stored value does not fail the load.
            // The check below keeps parsedOrder at its starting value when parsed is an N0.g_2.
            parsed = B1.m_2.n(e);
         }
         if (!(parsed instanceof N0.g_2)) {
            parsedOrder = parsed;
         }
         savedOrder = (List) parsedOrder;
      }

      // Sort the groups by the order saved for this playlist, if any.
      if (!savedOrder.isEmpty()) {
         O0.z_2 indexed = O0.l_2.e1(savedOrder);
         int capacity = O0.B_2.f0(O0.n_2.d0(indexed, 10));
         // The map's initial capacity is never below 16.
         int initialCapacity = capacity < 16 ? 16 : capacity;
         LinkedHashMap positions = new LinkedHashMap<>(initialCapacity);
         Iterator iterator = indexed.iterator();
         while (true) {
            O0.A_2 indexedIterator = (O0.A_2) iterator;
            if (!indexedIterator.f.hasNext()) {
               // The loop exits only here, once all entries are in positions. It sorts merged with
               // a SortOrderComparator built from positions and returns the sorted list.
               return O0.l_2.V0(merged, new SortOrderComparator(positions, 9));
            }
            O0.y_2 entry = (O0.y_2) indexedIterator.next();
            // Each entry of indexed adds one key, entry.b, with the int value entry.a to
            // positions, which the comparator later uses to order merged.
            positions.put(entry.b, new Integer(entry.a));
         }
      }

      // With no saved order, the merged list is returned as mergeCategories produced it.
      return merged;
   }
}
