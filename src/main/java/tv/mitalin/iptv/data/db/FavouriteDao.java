/*
 * Declares the storage operations for favourite channels: inserting, deleting, listing ids,
 * checking membership and reordering. All but one take a Completion and return Object; observeAll
 * returns LiveData.
 */
package tv.mitalin.iptv.data.db;

import coroutine.Completion;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface FavouriteDao {

    Object insert(FavouriteEntity favourite, Completion $completion);

    Object insertAll(List<FavouriteEntity> favourites, Completion $completion);

    Object delete(FavouriteEntity favourite, Completion $completion);

    Object deleteByUniqueId(String uniqueId, Completion $completion);

    Object deleteByPlaylist(long playlistId, Completion $completion);

    Object deleteAll(Completion $completion);

    /**
     * Unlike the other members, takes no Completion and returns LiveData directly.
     */
    LiveData observeAll();

    Object observeAllSnapshot(Completion $completion);

    Object allUniqueIds(Completion $completion);

    Object isFavourite(String uniqueId, Completion $completion);

    Object allStreamIds(Completion $completion);

    /**
     * Sets the stored sortOrder for the favourite with this uniqueId.
     */
    Object updateOrder(
            String uniqueId,
            long sortOrder,
            Completion $completion
    );
}
