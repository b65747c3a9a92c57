/*
 * Defines the concrete Room database behind the app's ten tables, which hold favourites, EPG
 * programmes and channel sources, playlists, resume positions, channel and search history, a
 * personal list, watched episodes and an add-on library. It also hands out nine DAOs.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates or drops every table and checks
 * the on-disk schema against the expected columns and indices. The delegate also starts the
 * invalidation tracker once the file opens. createInvalidationTracker lists the same ten tables,
 * so writes through the DAOs can notify observers. Each DAO is built from this instance on first
 * use and reused afterwards, and clearAllTables empties all tables in one transaction before
 * compacting the file.
 */
package tv.mitalin.iptv.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Room subclass of AppDatabase. The table names used in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables must stay in step, because each
 * method repeats the same ten names by hand. Adding a table means adding it to all five places,
 * and to the entity classes named in the validation messages.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialisation, so concurrent first calls to
   * favouriteDao() still build only one FavouriteDao_Impl for this database instance. The same
   * holds for the eight DAO holders below.
   */
  private val _favouriteDao: Lazy<FavouriteDao> = lazy {
    FavouriteDao_Impl(this)
  }

  /**
   * Holder for the EpgDao, which works over both epg_programmes and epg_channel_sources as far as
   * the table names suggest. It is built with this database on first use.
   */
  private val _epgDao: Lazy<EpgDao> = lazy {
    EpgDao_Impl(this)
  }

  /**
   * Holder for the PlaylistDao instance. Like the others, it is created once per database object,
   * not once per query.
   */
  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  /**
   * Holder for the ResumeDao instance. It is backed by the resume_playback table created below.
   */
  private val _resumeDao: Lazy<ResumeDao> = lazy {
    ResumeDao_Impl(this)
  }

  /**
   * Holder for the ChannelHistoryDao instance. Its table carries an index on lastWatchedUnix.
   */
  private val _channelHistoryDao: Lazy<ChannelHistoryDao> = lazy {
    ChannelHistoryDao_Impl(this)
  }

  /**
   * Holder for the SearchHistoryDao instance. Its table is keyed by normalisedQuery.
   */
  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  /**
   * Holder for the MyListDao instance. It is backed by the my_list table.
   */
  private val _myListDao: Lazy<MyListDao> = lazy {
    MyListDao_Impl(this)
  }

  /**
   * Holder for the WatchedEpisodeDao instance. It is backed by the watched_episodes table.
   */
  private val _watchedEpisodeDao: Lazy<WatchedEpisodeDao> = lazy {
    WatchedEpisodeDao_Impl(this)
  }

  /**
   * Holder for the AddonLibraryDao instance. It is backed by the addon_library table.
   */
  private val _addonLibraryDao: Lazy<AddonLibraryDao> = lazy {
    AddonLibraryDao_Impl(this)
  }

  /**
   * Called by Room while the database is being built. It returns the helper that actually opens
   * the SQLite file, so every schema rule below only takes effect when the file is first opened
   * through it.
   */
  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The argument 18 is the schema version. Opening a file stored at a lower version makes Room
    // look for migrations or fall back to dropAllTables plus createAllTables. The final two
    // strings passed after the delegate are checked against room_master_table, and the first one
    // is the same value written there at the end of createAllTables.
    val _helper: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(18) {
      // Runs only for a brand-new file, or after a destructive drop. Every statement uses IF NOT
      // EXISTS, so rerunning it on a partly built file does not fail on tables or indices that
      // already exist.
      override fun createAllTables(db: SupportSQLiteDatabase) {
        // uniqueId is the only key, so a second favourite with the same uniqueId conflicts with
        // the first even if playlistId or streamId differ. logoUrl and tvgId are the only nullable
        // columns here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`uniqueId` TEXT NOT NULL, `playlistId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `categoryId` TEXT NOT NULL, `addedAtUnix` INTEGER NOT NULL, `tvgId` TEXT, `tvArchive` INTEGER NOT NULL, `tvArchiveDuration` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`))")
        // AUTOINCREMENT makes SQLite assign ids that are never reused, even after rows are
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_programmes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channelTvgId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startUnix` INTEGER NOT NULL, `endUnix` INTEGER NOT NULL)")
        // Non-unique lookup index over the channel, start and end columns. The unique index on the
        // next line covers the same three columns in the same order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programmes_channel_start_end` ON `epg_programmes` (`channelTvgId`, `startUnix`, `endUnix`)")
        // Any second programme row with the same channelTvgId, startUnix and endUnix violates this
        // unique index. For example, two rows both for channel "a" running from 100 to 200 cannot
        // coexist, even when their titles differ.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_programmes_channel_start_end_unique` ON `epg_programmes` (`channelTvgId`, `startUnix`, `endUnix`)")
        // One row per channelTvgId. Recording a second source for the same channel conflicts with
        // the existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `epg_channel_sources` (`channelTvgId` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `logoUrl` TEXT, PRIMARY KEY(`channelTvgId`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `isPrimary` INTEGER NOT NULL, `type` INTEGER NOT NULL, `epgUrl` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL)")
        // Only the first six columns, from contentId to streamUrl, are NOT NULL. The fifteen from
        // posterUrl onward may be null, including season and episodeNum, so non-episode content
        // can be stored without them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `resume_playback` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAtUnix` INTEGER NOT NULL, `streamUrl` TEXT NOT NULL, `posterUrl` TEXT, `backgroundUrl` TEXT, `rating` TEXT, `meta` TEXT, `cast` TEXT, `director` TEXT, `synopsis` TEXT, `logoUrl` TEXT, `season` INTEGER, `episodeNum` INTEGER, `episodeThumbnailUrl` TEXT, `contentType` TEXT, `addonType` TEXT, `addonId` TEXT, `episodeTitle` TEXT, PRIMARY KEY(`contentId`))")
        // Keyed by uniqueId, so replaying a channel updates or conflicts with its single row
        // rather than adding a second history entry.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel_history` (`uniqueId` TEXT NOT NULL, `playlistId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `categoryId` TEXT NOT NULL, `tvgId` TEXT, `tvArchive` INTEGER NOT NULL, `tvArchiveDuration` INTEGER NOT NULL, `streamUrl` TEXT NOT NULL, `lastWatchedUnix` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`))")
        // The index on lastWatchedUnix serves ordering or trimming history by recency without a
        // full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_history_lastWatchedUnix` ON `channel_history` (`lastWatchedUnix`)")
        // normalisedQuery is the key, so two raw spellings that normalise to the same text share
        // one row. rawQuery then holds whichever spelling was written last.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`normalisedQuery` TEXT NOT NULL, `rawQuery` TEXT NOT NULL, `lastUsedUnix` INTEGER NOT NULL, PRIMARY KEY(`normalisedQuery`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_search_history_lastUsedUnix` ON `search_history` (`lastUsedUnix`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `my_list` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `posterUrl` TEXT, `addedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        // Keyed by contentId alone. seriesId, season and episodeNum are stored but play no part in
        // uniqueness.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watched_episodes` (`contentId` TEXT NOT NULL, `seriesId` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episodeNum` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `updatedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `addon_library` (`contentId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `poster` TEXT, `background` TEXT, `logo` TEXT, `description` TEXT, `year` TEXT, `imdbRating` TEXT, `genres` TEXT, `cast` TEXT, `director` TEXT, `runtime` TEXT, `addedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        // Room's bookkeeping table. The single row with id 42 holds the schema identity string
        // that RoomOpenHelper compares on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one bookkeeping row, even if createAllTables runs again
        // after a destructive drop.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd88b626b77676984a77dc3285b033850')")
      }

      // Used by Room's destructive fallback. It removes all ten app tables, and createAllTables
      // then rebuilds them empty.
      override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `favourites`")
        db.execSQL("DROP TABLE IF EXISTS `epg_programmes`")
        db.execSQL("DROP TABLE IF EXISTS `epg_channel_sources`")
        db.execSQL("DROP TABLE IF EXISTS `playlists`")
        db.execSQL("DROP TABLE IF EXISTS `resume_playback`")
        db.execSQL("DROP TABLE IF EXISTS `channel_history`")
        db.execSQL("DROP TABLE IF EXISTS `search_history`")
        db.execSQL("DROP TABLE IF EXISTS `my_list`")
        db.execSQL("DROP TABLE IF EXISTS `watched_episodes`")
        db.execSQL("DROP TABLE IF EXISTS `addon_library`")
        // Callbacks hear about the destructive migration only after every drop has run. A callback
        // sees the database with no app tables left.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Fires after createAllTables on a new file, letting registered callbacks seed data. A null
      // callback list simply skips the loop.
      override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // Runs on every open, after creation or migration have finished.
      override fun onOpen(db: SupportSQLiteDatabase) {
        // mDatabase must be set before the invalidation tracker is initialised, because the
        // tracker installs its triggers and bookkeeping through this open database.
        mDatabase = db
        // Registers change tracking for the ten tables listed in createInvalidationTracker.
        // Callbacks run only after that, so any writes they make already reach observers.
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Runs before migrations. It removes Room's full-text sync triggers so that altering tables
      // is not blocked by them; createInvalidationTracker declares no shadow tables here.
      override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Compares each expected table against what the file really contains, one table at a time,
      // in a fixed order. The first mismatch returns a failed result naming that table and entity
      // and printing both shapes; later tables are not checked. For example, a file whose
      // favourites table lacks tvgId fails here before epg_programmes is looked at.
      override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // The initial capacity matches the ten favourites columns. TableInfo.Column takes the
        // name, declared type, not-null flag, primary-key position (0 means not part of the key)
        // and default value.
        val _columnsFavourites: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(10)
        // Primary-key position 1 marks uniqueId as the first and only key column, matching PRIMARY
        // KEY(`uniqueId`) in createAllTables.
        _columnsFavourites.put("uniqueId", TableInfo.Column("uniqueId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Not-null false matches the nullable logoUrl column in the CREATE statement. A file where
        // this column had been created NOT NULL would fail validation.
        _columnsFavourites.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("addedAtUnix", TableInfo.Column("addedAtUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("tvgId", TableInfo.Column("tvgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("tvArchive", TableInfo.Column("tvArchive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavourites.put("tvArchiveDuration", TableInfo.Column("tvArchiveDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and no indices are expected on favourites. An extra index added to this
        // table outside Room would therefore make the comparison fail.
        val _foreignKeysFavourites: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesFavourites: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        // Expected shape of favourites, built from the column map and the two empty sets.
        val _infoFavourites: TableInfo = TableInfo("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites)
        // Reads the actual columns, foreign keys and indices of favourites from the open file, so
        // the check reflects what is on disk rather than what was intended.
        val _existingFavourites: TableInfo = TableInfo.read(db, "favourites")
        // TableInfo equality compares names, columns, foreign keys and indices. Any difference in
        // nullability, type affinity or key position fails here.
        if (!_infoFavourites.equals(_existingFavourites)) {
          // The message joins the table name, its entity class, and the expected and found shapes.
          // Room raises it as an error, so the open does not continue with a mismatched table.
          return RoomOpenHelper.ValidationResult(false, """
              |favourites(tv.mitalin.iptv.data.db.FavouriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavourites + """
              |
              | Found:
              |""".trimMargin() + _existingFavourites)
        }
        // epg_programmes has six columns, with id as key position 1 and all six NOT NULL.
        val _columnsEpgProgrammes: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(6)
        _columnsEpgProgrammes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgrammes.put("channelTvgId", TableInfo.Column("channelTvgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgrammes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgrammes.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgrammes.put("startUnix", TableInfo.Column("startUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgrammes.put("endUnix", TableInfo.Column("endUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgProgrammes: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Both epg_programmes indices must exist with exactly these names, uniqueness flags,
        // column orders and ASC orderings for validation to pass.
        val _indicesEpgProgrammes: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        // The non-unique index on channelTvgId, startUnix and endUnix, in that order.
        _indicesEpgProgrammes.add(TableInfo.Index("index_epg_programmes_channel_start_end", false, listOf("channelTvgId", "startUnix", "endUnix"), listOf("ASC", "ASC", "ASC")))
        // Same three columns marked unique. Dropping either index from the file would make
        // validation report a mismatch.
        _indicesEpgProgrammes.add(TableInfo.Index("index_epg_programmes_channel_start_end_unique", true, listOf("channelTvgId", "startUnix", "endUnix"), listOf("ASC", "ASC", "ASC")))
        val _infoEpgProgrammes: TableInfo = TableInfo("epg_programmes", _columnsEpgProgrammes, _foreignKeysEpgProgrammes, _indicesEpgProgrammes)
        val _existingEpgProgrammes: TableInfo = TableInfo.read(db, "epg_programmes")
        if (!_infoEpgProgrammes.equals(_existingEpgProgrammes)) {
          return RoomOpenHelper.ValidationResult(false, """
              |epg_programmes(tv.mitalin.iptv.data.db.EpgProgrammeEntity).
              | Expected:
              |""".trimMargin() + _infoEpgProgrammes + """
              |
              | Found:
              |""".trimMargin() + _existingEpgProgrammes)
        }
        // epg_channel_sources expects three columns, with channelTvgId as key position 1 and
        // logoUrl the only nullable one.
        val _columnsEpgChannelSources: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(3)
        _columnsEpgChannelSources.put("channelTvgId", TableInfo.Column("channelTvgId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgChannelSources.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgChannelSources.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgChannelSources: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesEpgChannelSources: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoEpgChannelSources: TableInfo = TableInfo("epg_channel_sources", _columnsEpgChannelSources, _foreignKeysEpgChannelSources, _indicesEpgChannelSources)
        val _existingEpgChannelSources: TableInfo = TableInfo.read(db, "epg_channel_sources")
        if (!_infoEpgChannelSources.equals(_existingEpgChannelSources)) {
          return RoomOpenHelper.ValidationResult(false, """
              |epg_channel_sources(tv.mitalin.iptv.data.db.EpgChannelSourceEntity).
              | Expected:
              |""".trimMargin() + _infoEpgChannelSources + """
              |
              | Found:
              |""".trimMargin() + _existingEpgChannelSources)
        }
        // playlists expects ten columns, with id as key position 1 and every column NOT NULL. A
        // file where epgUrl allowed null would fail the comparison.
        val _columnsPlaylists: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(10)
        _columnsPlaylists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("serverUrl", TableInfo.Column("serverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("password", TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("isPrimary", TableInfo.Column("isPrimary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("epgUrl", TableInfo.Column("epgUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylists: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesPlaylists: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoPlaylists: TableInfo = TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists)
        val _existingPlaylists: TableInfo = TableInfo.read(db, "playlists")
        if (!_infoPlaylists.equals(_existingPlaylists)) {
          return RoomOpenHelper.ValidationResult(false, """
              |playlists(tv.mitalin.iptv.data.db.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylists + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylists)
        }
        // resume_playback expects twenty-one columns. This map and the CREATE statement must agree
        // column for column on type and nullability.
        val _columnsResumePlayback: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(21)
        // contentId is key position 1 and the only key column, so a playback position is stored
        // per contentId.
        _columnsResumePlayback.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("updatedAtUnix", TableInfo.Column("updatedAtUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // From posterUrl through episodeTitle, every column is nullable, matching the columns
        // without NOT NULL in createAllTables.
        _columnsResumePlayback.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("backgroundUrl", TableInfo.Column("backgroundUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("rating", TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("meta", TableInfo.Column("meta", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("cast", TableInfo.Column("cast", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("director", TableInfo.Column("director", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("synopsis", TableInfo.Column("synopsis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("season", TableInfo.Column("season", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("episodeNum", TableInfo.Column("episodeNum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("episodeThumbnailUrl", TableInfo.Column("episodeThumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("contentType", TableInfo.Column("contentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("addonType", TableInfo.Column("addonType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("addonId", TableInfo.Column("addonId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResumePlayback.put("episodeTitle", TableInfo.Column("episodeTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResumePlayback: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesResumePlayback: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoResumePlayback: TableInfo = TableInfo("resume_playback", _columnsResumePlayback, _foreignKeysResumePlayback, _indicesResumePlayback)
        val _existingResumePlayback: TableInfo = TableInfo.read(db, "resume_playback")
        if (!_infoResumePlayback.equals(_existingResumePlayback)) {
          return RoomOpenHelper.ValidationResult(false, """
              |resume_playback(tv.mitalin.iptv.data.db.ResumePlaybackEntity).
              | Expected:
              |""".trimMargin() + _infoResumePlayback + """
              |
              | Found:
              |""".trimMargin() + _existingResumePlayback)
        }
        // channel_history expects eleven columns, with uniqueId as key position 1.
        val _columnsChannelHistory: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(11)
        _columnsChannelHistory.put("uniqueId", TableInfo.Column("uniqueId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("tvgId", TableInfo.Column("tvgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("tvArchive", TableInfo.Column("tvArchive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("tvArchiveDuration", TableInfo.Column("tvArchiveDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("streamUrl", TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelHistory.put("lastWatchedUnix", TableInfo.Column("lastWatchedUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelHistory: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // channel_history is expected to carry exactly one non-unique index.
        val _indicesChannelHistory: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        // Non-unique ascending index on lastWatchedUnix, matching the CREATE INDEX issued in
        // createAllTables.
        _indicesChannelHistory.add(TableInfo.Index("index_channel_history_lastWatchedUnix", false, listOf("lastWatchedUnix"), listOf("ASC")))
        val _infoChannelHistory: TableInfo = TableInfo("channel_history", _columnsChannelHistory, _foreignKeysChannelHistory, _indicesChannelHistory)
        val _existingChannelHistory: TableInfo = TableInfo.read(db, "channel_history")
        if (!_infoChannelHistory.equals(_existingChannelHistory)) {
          return RoomOpenHelper.ValidationResult(false, """
              |channel_history(tv.mitalin.iptv.data.db.ChannelHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoChannelHistory + """
              |
              | Found:
              |""".trimMargin() + _existingChannelHistory)
        }
        // search_history expects three NOT NULL columns.
        val _columnsSearchHistory: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(3)
        // normalisedQuery is key position 1, so uniqueness is decided on the normalised text.
        _columnsSearchHistory.put("normalisedQuery", TableInfo.Column("normalisedQuery", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("rawQuery", TableInfo.Column("rawQuery", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("lastUsedUnix", TableInfo.Column("lastUsedUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchHistory: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // search_history is expected to carry one non-unique index, on lastUsedUnix.
        val _indicesSearchHistory: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesSearchHistory.add(TableInfo.Index("index_search_history_lastUsedUnix", false, listOf("lastUsedUnix"), listOf("ASC")))
        val _infoSearchHistory: TableInfo = TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory)
        val _existingSearchHistory: TableInfo = TableInfo.read(db, "search_history")
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return RoomOpenHelper.ValidationResult(false, """
              |search_history(tv.mitalin.iptv.data.db.SearchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoSearchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingSearchHistory)
        }
        // my_list expects seven columns, with contentId as key position 1 and posterUrl the only
        // nullable one.
        val _columnsMyList: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(7)
        _columnsMyList.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("posterUrl", TableInfo.Column("posterUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMyList.put("addedAtUnix", TableInfo.Column("addedAtUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMyList: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMyList: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoMyList: TableInfo = TableInfo("my_list", _columnsMyList, _foreignKeysMyList, _indicesMyList)
        val _existingMyList: TableInfo = TableInfo.read(db, "my_list")
        if (!_infoMyList.equals(_existingMyList)) {
          return RoomOpenHelper.ValidationResult(false, """
              |my_list(tv.mitalin.iptv.data.db.MyListEntity).
              | Expected:
              |""".trimMargin() + _infoMyList + """
              |
              | Found:
              |""".trimMargin() + _existingMyList)
        }
        // watched_episodes expects six NOT NULL columns with contentId as the single key column.
        val _columnsWatchedEpisodes: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(6)
        _columnsWatchedEpisodes.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchedEpisodes.put("seriesId", TableInfo.Column("seriesId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchedEpisodes.put("season", TableInfo.Column("season", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchedEpisodes.put("episodeNum", TableInfo.Column("episodeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchedEpisodes.put("watched", TableInfo.Column("watched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchedEpisodes.put("updatedAtUnix", TableInfo.Column("updatedAtUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchedEpisodes: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesWatchedEpisodes: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoWatchedEpisodes: TableInfo = TableInfo("watched_episodes", _columnsWatchedEpisodes, _foreignKeysWatchedEpisodes, _indicesWatchedEpisodes)
        val _existingWatchedEpisodes: TableInfo = TableInfo.read(db, "watched_episodes")
        if (!_infoWatchedEpisodes.equals(_existingWatchedEpisodes)) {
          return RoomOpenHelper.ValidationResult(false, """
              |watched_episodes(tv.mitalin.iptv.data.db.WatchedEpisodeEntity).
              | Expected:
              |""".trimMargin() + _infoWatchedEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingWatchedEpisodes)
        }
        // addon_library expects fifteen columns. Only contentId, type, id, name and addedAtUnix
        // are NOT NULL.
        val _columnsAddonLibrary: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(15)
        _columnsAddonLibrary.put("contentId", TableInfo.Column("contentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This id column is plain TEXT and not part of the key; uniqueness rests on contentId
        // alone.
        _columnsAddonLibrary.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("poster", TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("background", TableInfo.Column("background", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("logo", TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("year", TableInfo.Column("year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("imdbRating", TableInfo.Column("imdbRating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("genres", TableInfo.Column("genres", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("cast", TableInfo.Column("cast", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("director", TableInfo.Column("director", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("runtime", TableInfo.Column("runtime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAddonLibrary.put("addedAtUnix", TableInfo.Column("addedAtUnix", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAddonLibrary: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesAddonLibrary: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoAddonLibrary: TableInfo = TableInfo("addon_library", _columnsAddonLibrary, _foreignKeysAddonLibrary, _indicesAddonLibrary)
        val _existingAddonLibrary: TableInfo = TableInfo.read(db, "addon_library")
        if (!_infoAddonLibrary.equals(_existingAddonLibrary)) {
          return RoomOpenHelper.ValidationResult(false, """
              |addon_library(tv.mitalin.iptv.data.db.AddonLibraryEntity).
              | Expected:
              |""".trimMargin() + _infoAddonLibrary + """
              |
              | Found:
              |""".trimMargin() + _existingAddonLibrary)
        }
        // Reached only when all ten tables matched, which lets the open proceed to onOpen.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "d88b626b77676984a77dc3285b033850", "d039cf916a42660c986de42628000507")
    // Wraps Room's helper in the configuration for the SQLite helper factory, using the database
    // name from config. The two false flags are the no-backup-directory and
    // allow-data-loss-on-recovery settings.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration(config.context, config.name, _helper, false, false)
    // The factory chosen in config builds the real open helper. The database file is not opened
    // here, only when a readable or writable database is first requested.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * Tells Room which tables to watch. Observable queries are re-run when any listed table changes.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table here has a full-text shadow table.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Lists the ten tables. A table missing from this list would not trigger updates for queries
    // that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favourites", "epg_programmes", "epg_channel_sources", "playlists", "resume_playback", "channel_history", "search_history", "my_list", "watched_episodes", "addon_library")
  }

  /**
   * Empties every app table but keeps the schema and room_master_table.
   */
  override fun clearAllTables() {
    // Throws if called on the main thread, since deleting and vacuuming can block for a long time.
    super.assertNotMainThread()
    // Fetching the writable database may open the file and run the helper callbacks above if it
    // was not yet open.
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // All ten deletes share one transaction, so observers and readers see either every table
      // emptied or none.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `favourites`")
      _db.execSQL("DELETE FROM `epg_programmes`")
      _db.execSQL("DELETE FROM `epg_channel_sources`")
      _db.execSQL("DELETE FROM `playlists`")
      _db.execSQL("DELETE FROM `resume_playback`")
      _db.execSQL("DELETE FROM `channel_history`")
      _db.execSQL("DELETE FROM `search_history`")
      _db.execSQL("DELETE FROM `my_list`")
      _db.execSQL("DELETE FROM `watched_episodes`")
      _db.execSQL("DELETE FROM `addon_library`")
      // Only marks success. The commit happens in endTransaction below; if a delete throws, the
      // transaction rolls back and nothing is cleared.
      super.setTransactionSuccessful()
    } finally {
      // Runs even after a failure, so the transaction begun above is always closed.
      super.endTransaction()
      // A full write-ahead-log checkpoint moves committed changes into the main database file
      // before it is compacted. The returned cursor is closed at once because only the side effect
      // is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction. When clearAllTables is called from within an outer
      // transaction, the compaction is skipped and the rows are still deleted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the type converters its implementation asks for, which Room checks
   * against the converters supplied when the database is built.
   */
  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(FavouriteDao::class.java, FavouriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpgDao::class.java, EpgDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class.java, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ResumeDao::class.java, ResumeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelHistoryDao::class.java, ChannelHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchHistoryDao::class.java, SearchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MyListDao::class.java, MyListDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchedEpisodeDao::class.java, WatchedEpisodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AddonLibraryDao::class.java, AddonLibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered, so this set stays empty.
   */
  override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. Schema upgrades to version 18 therefore depend on migrations
   * supplied through the database configuration or on destructive fallback.
   */
  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built DAO for this database, creating it on the first
   * call.
   */
  override fun favouriteDao(): FavouriteDao = _favouriteDao.value

  override fun epgDao(): EpgDao = _epgDao.value

  override fun playlistDao(): PlaylistDao = _playlistDao.value

  override fun resumeDao(): ResumeDao = _resumeDao.value

  override fun channelHistoryDao(): ChannelHistoryDao = _channelHistoryDao.value

  override fun searchHistoryDao(): SearchHistoryDao = _searchHistoryDao.value

  override fun myListDao(): MyListDao = _myListDao.value

  override fun watchedEpisodeDao(): WatchedEpisodeDao = _watchedEpisodeDao.value

  override fun addonLibraryDao(): AddonLibraryDao = _addonLibraryDao.value
}
