package tv.mitalin.iptv.data.db

import androidx.recyclerview.widget.j_2
import androidx.room.B_2
import androidx.room.C_2
import androidx.room.i_2
import androidx.room.s_2

import m0.b_2

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use. Kotlin's default lazy is synchronized, so concurrent first
   * calls still share one instance per database object.
   */
  private val _favouriteDao: Lazy<FavouriteDao> = lazy {
    FavouriteDao_Impl(this)
  }

  private val _epgDao: Lazy<EpgDao> = lazy {
    EpgDao_Impl(this)
  }

  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  private val _resumeDao: Lazy<ResumeDao> = lazy {
    ResumeDao_Impl(this)
  }

  private val _channelHistoryDao: Lazy<ChannelHistoryDao> = lazy {
    ChannelHistoryDao_Impl(this)
  }

  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  private val _myListDao: Lazy<MyListDao> = lazy {
    MyListDao_Impl(this)
  }

  private val _watchedEpisodeDao: Lazy<WatchedEpisodeDao> = lazy {
    WatchedEpisodeDao_Impl(this)
  }

  private val _addonLibraryDao: Lazy<AddonLibraryDao> = lazy {
    AddonLibraryDao_Impl(this)
  }

  override fun createOpenHelper(config: i_2): e0.d_2 {
    val _helper: j_2 = j_2(config, object : B_2(18) {
      override fun createAllTables(db: e0.a_2) {
        // uniqueId is the only key. playlistId and streamId are plain columns, so the same stream
        // can appear under two different uniqueId values.
        db.h("CREATE TABLE IF NOT EXISTS `favourites` (`uniqueId` TEXT NOT NULL, `playlistId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `categoryId` TEXT NOT NULL, `addedAtUnix` INTEGER NOT NULL, `tvgId` TEXT, `tvArchive` INTEGER NOT NULL, `tvArchiveDuration` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`))")
        // With AUTOINCREMENT, SQLite never hands out an id that a deleted row once had. The
        // counter lives in sqlite_sequence, which survives both DELETE FROM and dropping this
        // table's rows.
        db.h("CREATE TABLE IF NOT EXISTS `epg_programmes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channelTvgId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startUnix` INTEGER NOT NULL, `endUnix` INTEGER NOT NULL)")
        db.h("CREATE INDEX IF NOT EXISTS `index_epg_programmes_channel_start_end` ON `epg_programmes` (`channelTvgId`, `startUnix`, `endUnix`)")
        // This unique index over the same three columns as the one above makes SQLite reject a
        // second programme with the same channelTvgId, startUnix and endUnix, unless the insert
        // names a conflict clause. Two programmes on one channel that differ only in title or
        // description cannot both be stored.
        db.h("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_programmes_channel_start_end_unique` ON `epg_programmes` (`channelTvgId`, `startUnix`, `endUnix`)")
        db.h("CREATE TABLE IF NOT EXISTS `epg_channel_sources` (`channelTvgId` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `logoUrl` TEXT, PRIMARY KEY(`channelTvgId`))")
        db.h("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `isPrimary` INTEGER NOT NULL, `type` INTEGER NOT NULL, `epgUrl` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL)")
        // Only the first six columns are NOT NULL. The display metadata, season and episodeNum
        // columns all accept null, and the validation below expects exactly that nullability.
        db.h("CREATE TABLE IF NOT EXISTS `resume_playback` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAtUnix` INTEGER NOT NULL, `streamUrl` TEXT NOT NULL, `posterUrl` TEXT, `backgroundUrl` TEXT, `rating` TEXT, `meta` TEXT, `cast` TEXT, `director` TEXT, `synopsis` TEXT, `logoUrl` TEXT, `season` INTEGER, `episodeNum` INTEGER, `episodeThumbnailUrl` TEXT, `contentType` TEXT, `addonType` TEXT, `addonId` TEXT, `episodeTitle` TEXT, PRIMARY KEY(`contentId`))")
        // channel_history is keyed on uniqueId alone, so one channel holds one row however often
        // it is watched. Only lastWatchedUnix carries an index.
        db.h("CREATE TABLE IF NOT EXISTS `channel_history` (`uniqueId` TEXT NOT NULL, `playlistId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `categoryId` TEXT NOT NULL, `tvgId` TEXT, `tvArchive` INTEGER NOT NULL, `tvArchiveDuration` INTEGER NOT NULL, `streamUrl` TEXT NOT NULL, `lastWatchedUnix` INTEGER NOT NULL, PRIMARY KEY(`uniqueId`))")
        db.h("CREATE INDEX IF NOT EXISTS `index_channel_history_lastWatchedUnix` ON `channel_history` (`lastWatchedUnix`)")
        // normalisedQuery is the key, so only one row can exist per normalised string. Two raw
        // spellings that normalise alike share that row and keep a single rawQuery.
        db.h("CREATE TABLE IF NOT EXISTS `search_history` (`normalisedQuery` TEXT NOT NULL, `rawQuery` TEXT NOT NULL, `lastUsedUnix` INTEGER NOT NULL, PRIMARY KEY(`normalisedQuery`))")
        db.h("CREATE INDEX IF NOT EXISTS `index_search_history_lastUsedUnix` ON `search_history` (`lastUsedUnix`)")
        db.h("CREATE TABLE IF NOT EXISTS `my_list` (`contentId` TEXT NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `posterUrl` TEXT, `addedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        // watched_episodes is keyed on contentId. seriesId, season and episodeNum are plain NOT
        // NULL integers with no uniqueness of their own.
        db.h("CREATE TABLE IF NOT EXISTS `watched_episodes` (`contentId` TEXT NOT NULL, `seriesId` INTEGER NOT NULL, `season` INTEGER NOT NULL, `episodeNum` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `updatedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        db.h("CREATE TABLE IF NOT EXISTS `addon_library` (`contentId` TEXT NOT NULL, `type` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `poster` TEXT, `background` TEXT, `logo` TEXT, `description` TEXT, `year` TEXT, `imdbRating` TEXT, `genres` TEXT, `cast` TEXT, `director` TEXT, `runtime` TEXT, `addedAtUnix` INTEGER NOT NULL, PRIMARY KEY(`contentId`))")
        db.h("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // This identity string is the same literal passed as the first string argument after the
        // callback object below. Both must change together whenever any CREATE statement here
        // changes.
        db.h("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd88b626b77676984a77dc3285b033850')")
      }

      override fun dropAllTables(db: e0.a_2) {
        // Drops the same ten tables that createAllTables creates. A table added there and not here
        // would survive a drop and then be left unchanged by CREATE TABLE IF NOT EXISTS.
        db.h("DROP TABLE IF EXISTS `favourites`")
        db.h("DROP TABLE IF EXISTS `epg_programmes`")
        db.h("DROP TABLE IF EXISTS `epg_channel_sources`")
        db.h("DROP TABLE IF EXISTS `playlists`")
        db.h("DROP TABLE IF EXISTS `resume_playback`")
        db.h("DROP TABLE IF EXISTS `channel_history`")
        db.h("DROP TABLE IF EXISTS `search_history`")
        db.h("DROP TABLE IF EXISTS `my_list`")
        db.h("DROP TABLE IF EXISTS `watched_episodes`")
        db.h("DROP TABLE IF EXISTS `addon_library`")
        val _callbacks: List<b_2>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: b_2 in _callbacks) {
            // Registered callbacks take no action here.
          }
        }
      }

      override fun onCreate(db: e0.a_2) {
        val _callbacks: List<b_2>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: b_2 in _callbacks) {
            // Registered callbacks take no action here.
          }
        }
      }

      override fun onOpen(db: e0.a_2) {
        // mDatabase is stored before the tracker is initialised and before any callback runs, so
        // both already see the opened database.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<b_2>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: b_2 in _callbacks) {
            _callback.a(db)
          }
        }
      }

      override fun onPreMigrate(db: e0.a_2) {
        B1.d_2.o(db)
      }

      override fun onPostMigrate(db: e0.a_2) {
      }

      // Checks the ten tables in the same order as createAllTables. The first table whose expected
      // description differs from the one read from db returns false at once, with the expected and
      // found descriptions in the message. Later tables are not checked.
      override fun onValidateSchema(db: e0.a_2): C_2 {
        val _columnsFavourites: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(10)
        // Across all these put calls the first argument is 1 only for the PRIMARY KEY column, and
        // the boolean is false exactly for the columns declared without NOT NULL in
        // createAllTables. Each map key repeats the column name.
        _columnsFavourites.put("uniqueId", c0.a_2(1, "uniqueId", "TEXT", null, true, 1))
        _columnsFavourites.put("playlistId", c0.a_2(0, "playlistId", "INTEGER", null, true, 1))
        _columnsFavourites.put("streamId", c0.a_2(0, "streamId", "INTEGER", null, true, 1))
        _columnsFavourites.put("name", c0.a_2(0, "name", "TEXT", null, true, 1))
        _columnsFavourites.put("logoUrl", c0.a_2(0, "logoUrl", "TEXT", null, false, 1))
        _columnsFavourites.put("categoryId", c0.a_2(0, "categoryId", "TEXT", null, true, 1))
        _columnsFavourites.put("addedAtUnix", c0.a_2(0, "addedAtUnix", "INTEGER", null, true, 1))
        _columnsFavourites.put("tvgId", c0.a_2(0, "tvgId", "TEXT", null, false, 1))
        _columnsFavourites.put("tvArchive", c0.a_2(0, "tvArchive", "INTEGER", null, true, 1))
        _columnsFavourites.put("tvArchiveDuration", c0.a_2(0, "tvArchiveDuration", "INTEGER", null, true, 1))
        // Empty because no CREATE TABLE here declares a REFERENCES clause. Adding one means
        // listing it in every matching set.
        val _foreignKeysFavourites: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesFavourites: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoFavourites: c0.e_2 = c0.e_2("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites)
        val _existingFavourites: c0.e_2 = c0.e_2.a(db, "favourites")
        if (!_infoFavourites.equals(_existingFavourites)) {
          // The message names the table and its entity class, then prints the expected description
          // followed by the one read from the database, for comparison.
          return C_2(false, """
              |favourites(tv.mitalin.iptv.data.db.FavouriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavourites + """
              |
              | Found:
              |""".trimMargin() + _existingFavourites)
        }
        val _columnsEpgProgrammes: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(6)
        _columnsEpgProgrammes.put("id", c0.a_2(1, "id", "INTEGER", null, true, 1))
        _columnsEpgProgrammes.put("channelTvgId", c0.a_2(0, "channelTvgId", "TEXT", null, true, 1))
        _columnsEpgProgrammes.put("title", c0.a_2(0, "title", "TEXT", null, true, 1))
        _columnsEpgProgrammes.put("description", c0.a_2(0, "description", "TEXT", null, true, 1))
        _columnsEpgProgrammes.put("startUnix", c0.a_2(0, "startUnix", "INTEGER", null, true, 1))
        _columnsEpgProgrammes.put("endUnix", c0.a_2(0, "endUnix", "INTEGER", null, true, 1))
        val _foreignKeysEpgProgrammes: HashSet<Nothing> = HashSet<Nothing>(0)
        // These two entries are written to match the two CREATE INDEX statements for
        // epg_programmes, with the same names, uniqueness, column order and ASC sort. Adding or
        // renaming an index there without mirroring it here makes this table fail the comparison.
        val _indicesEpgProgrammes: HashSet<c0.d_2> = HashSet<c0.d_2>(2)
        _indicesEpgProgrammes.add(c0.d_2("index_epg_programmes_channel_start_end", false, listOf("channelTvgId", "startUnix", "endUnix"), listOf("ASC", "ASC", "ASC")))
        _indicesEpgProgrammes.add(c0.d_2("index_epg_programmes_channel_start_end_unique", true, listOf("channelTvgId", "startUnix", "endUnix"), listOf("ASC", "ASC", "ASC")))
        val _infoEpgProgrammes: c0.e_2 = c0.e_2("epg_programmes", _columnsEpgProgrammes, _foreignKeysEpgProgrammes, _indicesEpgProgrammes)
        val _existingEpgProgrammes: c0.e_2 = c0.e_2.a(db, "epg_programmes")
        if (!_infoEpgProgrammes.equals(_existingEpgProgrammes)) {
          return C_2(false, """
              |epg_programmes(tv.mitalin.iptv.data.db.EpgProgrammeEntity).
              | Expected:
              |""".trimMargin() + _infoEpgProgrammes + """
              |
              | Found:
              |""".trimMargin() + _existingEpgProgrammes)
        }
        val _columnsEpgChannelSources: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(3)
        _columnsEpgChannelSources.put("channelTvgId", c0.a_2(1, "channelTvgId", "TEXT", null, true, 1))
        _columnsEpgChannelSources.put("sourceId", c0.a_2(0, "sourceId", "TEXT", null, true, 1))
        _columnsEpgChannelSources.put("logoUrl", c0.a_2(0, "logoUrl", "TEXT", null, false, 1))
        val _foreignKeysEpgChannelSources: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesEpgChannelSources: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoEpgChannelSources: c0.e_2 = c0.e_2("epg_channel_sources", _columnsEpgChannelSources, _foreignKeysEpgChannelSources, _indicesEpgChannelSources)
        val _existingEpgChannelSources: c0.e_2 = c0.e_2.a(db, "epg_channel_sources")
        if (!_infoEpgChannelSources.equals(_existingEpgChannelSources)) {
          return C_2(false, """
              |epg_channel_sources(tv.mitalin.iptv.data.db.EpgChannelSourceEntity).
              | Expected:
              |""".trimMargin() + _infoEpgChannelSources + """
              |
              | Found:
              |""".trimMargin() + _existingEpgChannelSources)
        }
        val _columnsPlaylists: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(10)
        _columnsPlaylists.put("id", c0.a_2(1, "id", "INTEGER", null, true, 1))
        _columnsPlaylists.put("label", c0.a_2(0, "label", "TEXT", null, true, 1))
        _columnsPlaylists.put("serverUrl", c0.a_2(0, "serverUrl", "TEXT", null, true, 1))
        _columnsPlaylists.put("username", c0.a_2(0, "username", "TEXT", null, true, 1))
        _columnsPlaylists.put("password", c0.a_2(0, "password", "TEXT", null, true, 1))
        _columnsPlaylists.put("isActive", c0.a_2(0, "isActive", "INTEGER", null, true, 1))
        _columnsPlaylists.put("isPrimary", c0.a_2(0, "isPrimary", "INTEGER", null, true, 1))
        _columnsPlaylists.put("type", c0.a_2(0, "type", "INTEGER", null, true, 1))
        _columnsPlaylists.put("epgUrl", c0.a_2(0, "epgUrl", "TEXT", null, true, 1))
        _columnsPlaylists.put("sortOrder", c0.a_2(0, "sortOrder", "INTEGER", null, true, 1))
        val _foreignKeysPlaylists: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesPlaylists: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoPlaylists: c0.e_2 = c0.e_2("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists)
        val _existingPlaylists: c0.e_2 = c0.e_2.a(db, "playlists")
        if (!_infoPlaylists.equals(_existingPlaylists)) {
          return C_2(false, """
              |playlists(tv.mitalin.iptv.data.db.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylists + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylists)
        }
        // The capacity matches the 21 columns put below. With the default 0.75 load factor, a
        // requested capacity of 21 gives a 32-slot table with a resize threshold of 24, so all 21
        // puts fit without rehashing. The other maps are sized the same way, one slot per column.
        val _columnsResumePlayback: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(21)
        _columnsResumePlayback.put("contentId", c0.a_2(1, "contentId", "TEXT", null, true, 1))
        _columnsResumePlayback.put("title", c0.a_2(0, "title", "TEXT", null, true, 1))
        _columnsResumePlayback.put("positionMs", c0.a_2(0, "positionMs", "INTEGER", null, true, 1))
        _columnsResumePlayback.put("durationMs", c0.a_2(0, "durationMs", "INTEGER", null, true, 1))
        _columnsResumePlayback.put("updatedAtUnix", c0.a_2(0, "updatedAtUnix", "INTEGER", null, true, 1))
        _columnsResumePlayback.put("streamUrl", c0.a_2(0, "streamUrl", "TEXT", null, true, 1))
        _columnsResumePlayback.put("posterUrl", c0.a_2(0, "posterUrl", "TEXT", null, false, 1))
        _columnsResumePlayback.put("backgroundUrl", c0.a_2(0, "backgroundUrl", "TEXT", null, false, 1))
        _columnsResumePlayback.put("rating", c0.a_2(0, "rating", "TEXT", null, false, 1))
        _columnsResumePlayback.put("meta", c0.a_2(0, "meta", "TEXT", null, false, 1))
        _columnsResumePlayback.put("cast", c0.a_2(0, "cast", "TEXT", null, false, 1))
        _columnsResumePlayback.put("director", c0.a_2(0, "director", "TEXT", null, false, 1))
        _columnsResumePlayback.put("synopsis", c0.a_2(0, "synopsis", "TEXT", null, false, 1))
        _columnsResumePlayback.put("logoUrl", c0.a_2(0, "logoUrl", "TEXT", null, false, 1))
        _columnsResumePlayback.put("season", c0.a_2(0, "season", "INTEGER", null, false, 1))
        _columnsResumePlayback.put("episodeNum", c0.a_2(0, "episodeNum", "INTEGER", null, false, 1))
        _columnsResumePlayback.put("episodeThumbnailUrl", c0.a_2(0, "episodeThumbnailUrl", "TEXT", null, false, 1))
        _columnsResumePlayback.put("contentType", c0.a_2(0, "contentType", "TEXT", null, false, 1))
        _columnsResumePlayback.put("addonType", c0.a_2(0, "addonType", "TEXT", null, false, 1))
        _columnsResumePlayback.put("addonId", c0.a_2(0, "addonId", "TEXT", null, false, 1))
        _columnsResumePlayback.put("episodeTitle", c0.a_2(0, "episodeTitle", "TEXT", null, false, 1))
        val _foreignKeysResumePlayback: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesResumePlayback: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoResumePlayback: c0.e_2 = c0.e_2("resume_playback", _columnsResumePlayback, _foreignKeysResumePlayback, _indicesResumePlayback)
        val _existingResumePlayback: c0.e_2 = c0.e_2.a(db, "resume_playback")
        if (!_infoResumePlayback.equals(_existingResumePlayback)) {
          return C_2(false, """
              |resume_playback(tv.mitalin.iptv.data.db.ResumePlaybackEntity).
              | Expected:
              |""".trimMargin() + _infoResumePlayback + """
              |
              | Found:
              |""".trimMargin() + _existingResumePlayback)
        }
        val _columnsChannelHistory: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(11)
        _columnsChannelHistory.put("uniqueId", c0.a_2(1, "uniqueId", "TEXT", null, true, 1))
        _columnsChannelHistory.put("playlistId", c0.a_2(0, "playlistId", "INTEGER", null, true, 1))
        _columnsChannelHistory.put("streamId", c0.a_2(0, "streamId", "INTEGER", null, true, 1))
        _columnsChannelHistory.put("name", c0.a_2(0, "name", "TEXT", null, true, 1))
        _columnsChannelHistory.put("logoUrl", c0.a_2(0, "logoUrl", "TEXT", null, false, 1))
        _columnsChannelHistory.put("categoryId", c0.a_2(0, "categoryId", "TEXT", null, true, 1))
        _columnsChannelHistory.put("tvgId", c0.a_2(0, "tvgId", "TEXT", null, false, 1))
        _columnsChannelHistory.put("tvArchive", c0.a_2(0, "tvArchive", "INTEGER", null, true, 1))
        _columnsChannelHistory.put("tvArchiveDuration", c0.a_2(0, "tvArchiveDuration", "INTEGER", null, true, 1))
        _columnsChannelHistory.put("streamUrl", c0.a_2(0, "streamUrl", "TEXT", null, true, 1))
        _columnsChannelHistory.put("lastWatchedUnix", c0.a_2(0, "lastWatchedUnix", "INTEGER", null, true, 1))
        val _foreignKeysChannelHistory: HashSet<Nothing> = HashSet<Nothing>(0)
        // Mirrors the single lastWatchedUnix index created for channel_history.
        val _indicesChannelHistory: HashSet<c0.d_2> = HashSet<c0.d_2>(1)
        _indicesChannelHistory.add(c0.d_2("index_channel_history_lastWatchedUnix", false, listOf("lastWatchedUnix"), listOf("ASC")))
        val _infoChannelHistory: c0.e_2 = c0.e_2("channel_history", _columnsChannelHistory, _foreignKeysChannelHistory, _indicesChannelHistory)
        val _existingChannelHistory: c0.e_2 = c0.e_2.a(db, "channel_history")
        if (!_infoChannelHistory.equals(_existingChannelHistory)) {
          return C_2(false, """
              |channel_history(tv.mitalin.iptv.data.db.ChannelHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoChannelHistory + """
              |
              | Found:
              |""".trimMargin() + _existingChannelHistory)
        }
        val _columnsSearchHistory: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(3)
        _columnsSearchHistory.put("normalisedQuery", c0.a_2(1, "normalisedQuery", "TEXT", null, true, 1))
        _columnsSearchHistory.put("rawQuery", c0.a_2(0, "rawQuery", "TEXT", null, true, 1))
        _columnsSearchHistory.put("lastUsedUnix", c0.a_2(0, "lastUsedUnix", "INTEGER", null, true, 1))
        val _foreignKeysSearchHistory: HashSet<Nothing> = HashSet<Nothing>(0)
        // Mirrors the single lastUsedUnix index created for search_history.
        val _indicesSearchHistory: HashSet<c0.d_2> = HashSet<c0.d_2>(1)
        _indicesSearchHistory.add(c0.d_2("index_search_history_lastUsedUnix", false, listOf("lastUsedUnix"), listOf("ASC")))
        val _infoSearchHistory: c0.e_2 = c0.e_2("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory)
        val _existingSearchHistory: c0.e_2 = c0.e_2.a(db, "search_history")
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return C_2(false, """
              |search_history(tv.mitalin.iptv.data.db.SearchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoSearchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingSearchHistory)
        }
        val _columnsMyList: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(7)
        _columnsMyList.put("contentId", c0.a_2(1, "contentId", "TEXT", null, true, 1))
        _columnsMyList.put("title", c0.a_2(0, "title", "TEXT", null, true, 1))
        _columnsMyList.put("kind", c0.a_2(0, "kind", "TEXT", null, true, 1))
        _columnsMyList.put("itemId", c0.a_2(0, "itemId", "INTEGER", null, true, 1))
        _columnsMyList.put("playlistId", c0.a_2(0, "playlistId", "INTEGER", null, true, 1))
        _columnsMyList.put("posterUrl", c0.a_2(0, "posterUrl", "TEXT", null, false, 1))
        _columnsMyList.put("addedAtUnix", c0.a_2(0, "addedAtUnix", "INTEGER", null, true, 1))
        val _foreignKeysMyList: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesMyList: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoMyList: c0.e_2 = c0.e_2("my_list", _columnsMyList, _foreignKeysMyList, _indicesMyList)
        val _existingMyList: c0.e_2 = c0.e_2.a(db, "my_list")
        if (!_infoMyList.equals(_existingMyList)) {
          return C_2(false, """
              |my_list(tv.mitalin.iptv.data.db.MyListEntity).
              | Expected:
              |""".trimMargin() + _infoMyList + """
              |
              | Found:
              |""".trimMargin() + _existingMyList)
        }
        val _columnsWatchedEpisodes: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(6)
        _columnsWatchedEpisodes.put("contentId", c0.a_2(1, "contentId", "TEXT", null, true, 1))
        _columnsWatchedEpisodes.put("seriesId", c0.a_2(0, "seriesId", "INTEGER", null, true, 1))
        _columnsWatchedEpisodes.put("season", c0.a_2(0, "season", "INTEGER", null, true, 1))
        _columnsWatchedEpisodes.put("episodeNum", c0.a_2(0, "episodeNum", "INTEGER", null, true, 1))
        _columnsWatchedEpisodes.put("watched", c0.a_2(0, "watched", "INTEGER", null, true, 1))
        _columnsWatchedEpisodes.put("updatedAtUnix", c0.a_2(0, "updatedAtUnix", "INTEGER", null, true, 1))
        val _foreignKeysWatchedEpisodes: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesWatchedEpisodes: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoWatchedEpisodes: c0.e_2 = c0.e_2("watched_episodes", _columnsWatchedEpisodes, _foreignKeysWatchedEpisodes, _indicesWatchedEpisodes)
        val _existingWatchedEpisodes: c0.e_2 = c0.e_2.a(db, "watched_episodes")
        if (!_infoWatchedEpisodes.equals(_existingWatchedEpisodes)) {
          return C_2(false, """
              |watched_episodes(tv.mitalin.iptv.data.db.WatchedEpisodeEntity).
              | Expected:
              |""".trimMargin() + _infoWatchedEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingWatchedEpisodes)
        }
        val _columnsAddonLibrary: HashMap<String, c0.a_2> = HashMap<String, c0.a_2>(15)
        _columnsAddonLibrary.put("contentId", c0.a_2(1, "contentId", "TEXT", null, true, 1))
        _columnsAddonLibrary.put("type", c0.a_2(0, "type", "TEXT", null, true, 1))
        _columnsAddonLibrary.put("id", c0.a_2(0, "id", "TEXT", null, true, 1))
        _columnsAddonLibrary.put("name", c0.a_2(0, "name", "TEXT", null, true, 1))
        _columnsAddonLibrary.put("poster", c0.a_2(0, "poster", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("background", c0.a_2(0, "background", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("logo", c0.a_2(0, "logo", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("description", c0.a_2(0, "description", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("year", c0.a_2(0, "year", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("imdbRating", c0.a_2(0, "imdbRating", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("genres", c0.a_2(0, "genres", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("cast", c0.a_2(0, "cast", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("director", c0.a_2(0, "director", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("runtime", c0.a_2(0, "runtime", "TEXT", null, false, 1))
        _columnsAddonLibrary.put("addedAtUnix", c0.a_2(0, "addedAtUnix", "INTEGER", null, true, 1))
        val _foreignKeysAddonLibrary: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesAddonLibrary: HashSet<c0.d_2> = HashSet<c0.d_2>(0)
        val _infoAddonLibrary: c0.e_2 = c0.e_2("addon_library", _columnsAddonLibrary, _foreignKeysAddonLibrary, _indicesAddonLibrary)
        val _existingAddonLibrary: c0.e_2 = c0.e_2.a(db, "addon_library")
        if (!_infoAddonLibrary.equals(_existingAddonLibrary)) {
          return C_2(false, """
              |addon_library(tv.mitalin.iptv.data.db.AddonLibraryEntity).
              | Expected:
              |""".trimMargin() + _infoAddonLibrary + """
              |
              | Found:
              |""".trimMargin() + _existingAddonLibrary)
        }
        // Reached only when all ten tables matched, so a passing result never carries a message.
        return C_2(true, null)
      }
    }, "d88b626b77676984a77dc3285b033850", "d039cf916a42660c986de42628000507")
    val _sqliteConfig: e0.b_2 = e0.b_2(config.a, config.b, _helper, false, false)
    return config.c.c(_sqliteConfig)
  }

  override fun createInvalidationTracker(): s_2 {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // The table names listed here are exactly the ten created in createAllTables. A table added
    // there but not here would be left out of this tracker. Both maps are empty, so no shadow
    // tables or views are declared.
    return s_2(this, _shadowTablesMap, _viewTables, "favourites", "epg_programmes", "epg_channel_sources", "playlists", "resume_playback", "channel_history", "search_history", "my_list", "watched_episodes", "addon_library")
  }

  /**
   * Empties all ten tables in one transaction. Either every DELETE takes effect or, if one throws,
   * setTransactionSuccessful is never reached and none of them do.
   */
  override fun clearAllTables() {
    // This check runs before the open helper is touched, so it comes ahead of any write.
    super.assertNotMainThread()
    val _db: e0.a_2 = (super.openHelper as f0.g_2).b()
    try {
      super.beginTransaction()
      // No table declares a foreign key (every foreign-key set in onValidateSchema is empty), so
      // the order of these DELETEs does not matter. A plain DELETE FROM leaves sqlite_sequence
      // alone, so the AUTOINCREMENT ids in epg_programmes and playlists keep counting up after a
      // clear rather than restarting at 1.
      _db.h("DELETE FROM `favourites`")
      _db.h("DELETE FROM `epg_programmes`")
      _db.h("DELETE FROM `epg_channel_sources`")
      _db.h("DELETE FROM `playlists`")
      _db.h("DELETE FROM `resume_playback`")
      _db.h("DELETE FROM `channel_history`")
      _db.h("DELETE FROM `search_history`")
      _db.h("DELETE FROM `my_list`")
      _db.h("DELETE FROM `watched_episodes`")
      _db.h("DELETE FROM `addon_library`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      _db.O("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.u()) {
        _db.h("VACUUM")
      }
    }
  }

  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    // Holds nine entries, one per DAO accessor at the end of the class. A new DAO needs its own
    // line here as well as its own lazy field.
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

  override fun getRequiredAutoMigrationSpecs(): Set<Class<Any>> {
    // A new, empty set is returned on every call. Nothing is shared between callers.
    val _autoMigrationSpecsSet: HashSet<Class<Any>> = HashSet<Class<Any>>()
    return _autoMigrationSpecsSet
  }

  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<Any>, Any>): List<b0.a_2> {
    // A new, empty list is returned on every call, whatever specs are passed in.
    val _autoMigrations: MutableList<b0.a_2> = mutableListOf()
    return _autoMigrations
  }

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
