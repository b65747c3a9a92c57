package tv.mitalin.iptv.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's one Room database (schema version 18). Room's generated [AppDatabase_Impl] creates and
 * checks the ten tables; [getInstance] hands out one shared instance per process.
 */
@Database(
    entities = [
        FavouriteEntity::class,
        EpgProgrammeEntity::class,
        EpgChannelSourceEntity::class,
        PlaylistEntity::class,
        ResumePlaybackEntity::class,
        ChannelHistoryEntity::class,
        SearchHistoryEntity::class,
        MyListEntity::class,
        WatchedEpisodeEntity::class,
        AddonLibraryEntity::class,
    ],
    version = 18,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun favouriteDao(): FavouriteDao

    abstract fun epgDao(): EpgDao

    abstract fun playlistDao(): PlaylistDao

    abstract fun resumeDao(): ResumeDao

    abstract fun channelHistoryDao(): ChannelHistoryDao

    abstract fun searchHistoryDao(): SearchHistoryDao

    abstract fun myListDao(): MyListDao

    abstract fun watchedEpisodeDao(): WatchedEpisodeDao

    abstract fun addonLibraryDao(): AddonLibraryDao

    companion object {
        private const val DATABASE_NAME = "mitalin_iptv.db"

        @Volatile
        private var instance: AppDatabase? = null

        /** The shared database, built on first use from the application context. */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build()
                    .also { instance = it }
            }
        }
    }
}
