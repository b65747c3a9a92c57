/*
 * Stages parsed EPG programmes in a temporary SQLite file, or wraps an okio buffer with a raw
 * deflate or inflate stream, depending on the constructor used. For the disk store, the
 * constructor opens one transaction and compiles one insert statement. insertProgrammes reuses
 * that statement for each programme. distinctChannels commits the transaction and queries the
 * table. After that, further inserts are refused. close releases whichever resources the kind
 * holds, and for the disk store it deletes the file.
 */
package app.epg

import okio.Buffer
import okio.DeflaterSink
import okio.InflaterSource
import okio.Source
import okio.buffer
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import java.io.Closeable
import java.io.File
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Closeable holder of three kinds: kind 0 deflates into an in-memory buffer, kind 1 inflates
 * from one, and kind 2 is a disk-backed staging store for EPG programmes during import.
 */
class EpgStage : Closeable {

    val kind: Int
    /**
     * For kind 2, this becomes true once distinctChannels commits. After that, inserts throw and
     * close skips the rollback.
     */
    var finished = false
    val backing: Any
    val engine: Any
    val stream: Closeable

    constructor(directory: File) {
        kind = 2
        val file = File.createTempFile("epg-stage-", ".db", directory)
        backing = file
        val db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)
        engine = db
        // Durability is turned off because the file is temporary and is deleted on close.
        db.execSQL("PRAGMA synchronous=OFF")
        db.rawQuery("PRAGMA journal_mode=OFF", null).use { it.moveToFirst() }
        // INSERT OR REPLACE on this key keeps one row per channel, start and end. For example, two
        // entries for channel a from 100 to 200 leave only the later one.
        db.execSQL(
            "CREATE TABLE programmes(channel TEXT, title TEXT, description TEXT, " +
                "start INTEGER, end INTEGER, PRIMARY KEY(channel,start,end))"
        )
        // One transaction spans every insert until distinctChannels commits it.
        db.beginTransaction()
        stream = db.compileStatement("INSERT OR REPLACE INTO programmes VALUES(?,?,?,?,?)")
    }

    // For kinds 0 and 1 the given flag is kept in `finished`.
    constructor(finished: Boolean, kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> {
                this.finished = finished
                val buffer = Buffer()
                backing = buffer
                // With nowrap set to true, this reads raw deflate data with no zlib header,
                // matching the Deflater below.
                val inflater = Inflater(true)
                engine = inflater
                stream = InflaterSource((buffer as Source).buffer(), inflater)
            }
            else -> {
                this.finished = finished
                val buffer = Buffer()
                backing = buffer
                // Level -1 is the default compression, and true writes raw deflate with no zlib
                // header.
                val deflater = Deflater(-1, true)
                engine = deflater
                stream = DeflaterSink(buffer, deflater)
            }
        }
    }

    fun insertProgrammes(programmes: ArrayList<EpgProgrammeEntity>) {
        check(!finished) { "Import stage already finished" }
        for (programme in programmes) {
            val statement = stream as android.database.sqlite.SQLiteStatement
            statement.bindString(1, programme.channelTvgId)
            statement.bindString(2, programme.title)
            statement.bindString(3, programme.description)
            statement.bindLong(4, programme.startUnix)
            statement.bindLong(5, programme.endUnix)
            // The single compiled statement is rebound with all five values for each programme.
            statement.executeInsert()
        }
    }

    override fun close() {
        when (kind) {
            0 -> (stream as DeflaterSink).close()
            1 -> (stream as InflaterSource).close()
            else -> {
                val file = backing as File
                val db = engine as android.database.sqlite.SQLiteDatabase
                try {
                    (stream as android.database.sqlite.SQLiteStatement).close()
                    // Ending the transaction without marking it successful rolls back uncommitted
                    // inserts.
                    if (!finished && db.inTransaction()) db.endTransaction()
                } finally {
                    try {
                        db.close()
                    } finally {
                        // The nested finally blocks close the database and delete its file even if
                        // closing the statement or the rollback throws.
                        android.database.sqlite.SQLiteDatabase.deleteDatabase(file)
                    }
                }
            }
        }
    }

    fun distinctChannels(): List<String> {
        val db = engine as android.database.sqlite.SQLiteDatabase
        if (!finished) {
            // The commit happens once, so a repeated call just reruns the query.
            db.setTransactionSuccessful()
            db.endTransaction()
            finished = true
        }
        // An empty table yields an empty list, and use closes the cursor.
        return db.rawQuery("SELECT DISTINCT channel FROM programmes", null).use {
            val ids = ArrayList<String>()
            while (it.moveToNext()) {
                ids.add(it.getString(0))
            }
            ids.toList()
        }
    }
}
