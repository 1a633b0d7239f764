/*
 * Stores media files found on remote sources in SQLite, keyed by source id and file id. Alongside
 * them it keeps a scan cursor per source, a directory list, a rotation counter and a metadata
 * cache keyed by code. A scan is written page by page through commitPage, and every row is stamped
 * with the epoch held in the scan table, which startScan sets. When the last page of a full scan
 * arrives, rows carrying any other epoch are deleted. Writes that span several statements run
 * inside one transaction, so a failure leaves the earlier state intact.
 */
package com.weldelia.android

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

/**
 * Schema version 5: onCreate builds the whole current schema directly, while onUpgrade brings
 * older databases forward step by step.
 */
class MediaDatabase(context: Context) : SQLiteOpenHelper(context, "media.db", null, 5) {
    override fun onCreate(db: SQLiteDatabase) {
        // The media table already includes every column that upgrades add, because a new install
        // never runs onUpgrade.
        db.execSQL(
            """CREATE TABLE media(source_id TEXT NOT NULL,file_id TEXT NOT NULL,name TEXT NOT NULL,
            size INTEGER NOT NULL,updated REAL NOT NULL,parent_id TEXT NOT NULL,pick_code TEXT,code TEXT,
            actresses TEXT NOT NULL DEFAULT '[]',tags TEXT NOT NULL DEFAULT '[]',cover_url TEXT,
            favorite INTEGER NOT NULL DEFAULT 0,resume_ms INTEGER NOT NULL DEFAULT 0,duration_ms INTEGER NOT NULL DEFAULT 0,
            progress_saved INTEGER NOT NULL DEFAULT 0,watched_at INTEGER NOT NULL DEFAULT 0,
            provider_starred INTEGER NOT NULL DEFAULT 0,remote_progress_ms INTEGER NOT NULL DEFAULT 0,
            remote_duration_ms INTEGER NOT NULL DEFAULT 0,
            scan_epoch INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(source_id,file_id))"""
        )
        // The cursor is the position to resume paging from, epoch stamps rows written by the
        // current scan, and complete becomes 1 once a page arrives with no next cursor.
        db.execSQL("CREATE TABLE scan(source_id TEXT PRIMARY KEY,cursor TEXT,epoch INTEGER NOT NULL,complete INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE directory(source_id TEXT NOT NULL,path TEXT NOT NULL,scan_epoch INTEGER NOT NULL,PRIMARY KEY(source_id,path))")
        db.execSQL("CREATE TABLE sync(source_id TEXT PRIMARY KEY,rotation INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE metadata(code TEXT PRIMARY KEY,actresses TEXT NOT NULL,tags TEXT NOT NULL,cover_url TEXT,checked_at INTEGER NOT NULL)")
        // Supports the updated DESC ordering that all() and recentParents use.
        db.execSQL("CREATE INDEX media_updated ON media(updated DESC)")
        db.execSQL("CREATE INDEX media_code ON media(code)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The blocks are not exclusive, so a version-1 database runs all four in order and reaches
        // the same schema as onCreate.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE directory(source_id TEXT NOT NULL,path TEXT NOT NULL,scan_epoch INTEGER NOT NULL,PRIMARY KEY(source_id,path))")
            db.execSQL("CREATE TABLE sync(source_id TEXT PRIMARY KEY,rotation INTEGER NOT NULL DEFAULT 0)")
        }
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE metadata(code TEXT PRIMARY KEY,actresses TEXT NOT NULL,tags TEXT NOT NULL,cover_url TEXT,checked_at INTEGER NOT NULL)")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE media ADD COLUMN progress_saved INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE media ADD COLUMN watched_at INTEGER NOT NULL DEFAULT 0")
            // Rows that already had a resume position count as saved, so resume_ms 5000 gives
            // progress_saved 1, while rows at 0 stay 0.
            db.execSQL("UPDATE media SET progress_saved=1 WHERE resume_ms>0")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE media ADD COLUMN provider_starred INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE media ADD COLUMN remote_progress_ms INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE media ADD COLUMN remote_duration_ms INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * The column indices read below follow this select list, and the values are passed to
     * SourceFile positionally, so the list, the indices and the constructor order must change
     * together.
     */
    fun all(): List<SourceFile> = readableDatabase.rawQuery(
        """SELECT source_id,file_id,name,size,updated,parent_id,
        pick_code,code,actresses,tags,cover_url,favorite,resume_ms,duration_ms,progress_saved,watched_at,
        provider_starred,remote_progress_ms,remote_duration_ms
        FROM media ORDER BY updated DESC,name""",
        null
    ).use { cursor ->
        buildList {
            // INTEGER flags are stored as 0 or 1 and read back as nonzero means true.
            while (cursor.moveToNext()) add(
                SourceFile(
                    cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getDouble(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8).jsonList(), cursor.getString(9).jsonList(), cursor.getString(10),
                    cursor.getInt(11) != 0, cursor.getLong(12), cursor.getLong(13), cursor.getInt(14) != 0,
                    cursor.getLong(15), cursor.getInt(16) != 0, cursor.getLong(17), cursor.getLong(18)
                )
            )
        }
    }

    /**
     * Parses stored JSON array text such as a column default of [] into strings, and throws
     * JSONException if the text is not an array.
     */
    private fun String.jsonList() = JSONArray(this).let { array -> List(array.length()) { index -> array.getString(index) } }
    private fun List<String>.listJson(): String = JSONArray(this).toString()

    /**
     * Writes one page of scan results atomically. If it throws, the stored cursor is not advanced,
     * so the same page can be retried.
     */
    fun commitPage(sourceId: String, page: ScanPage, full: Boolean) = writableDatabase.run {
        // If startScan was never called, the epoch falls back to the current time, and the scan
        // row written below makes later pages reuse it.
        beginTransaction()
        try {
            // Rows touched by this scan are tagged with its epoch so stale rows can be pruned at the end
            val epoch = scanState(sourceId)?.second ?: System.currentTimeMillis()
            // Upsert: favorite and the progress columns are left out of SET, so user state
            // survives a rescan. Cached metadata is cleared only when the code changes, and IS NOT
            // also treats a change between NULL and a value as a change, for example code A
            // becoming NULL.
            compileStatement(
                """INSERT INTO media(source_id,file_id,name,size,updated,parent_id,pick_code,code,scan_epoch)
                VALUES(?,?,?,?,?,?,?,?,?) ON CONFLICT(source_id,file_id) DO UPDATE SET
                name=excluded.name,size=excluded.size,updated=excluded.updated,parent_id=excluded.parent_id,
                pick_code=excluded.pick_code,code=excluded.code,scan_epoch=excluded.scan_epoch,
                actresses=CASE WHEN media.code IS NOT excluded.code THEN '[]' ELSE media.actresses END,
                tags=CASE WHEN media.code IS NOT excluded.code THEN '[]' ELSE media.tags END,
                cover_url=CASE WHEN media.code IS NOT excluded.code THEN NULL ELSE media.cover_url END"""
            ).use { statement ->
                page.items.forEach { file ->
                    statement.clearBindings()
                    statement.bindString(1, sourceId)
                    statement.bindString(2, file.fileId)
                    statement.bindString(3, file.name)
                    statement.bindLong(4, file.size)
                    statement.bindDouble(5, file.updated)
                    statement.bindString(6, file.parentId)
                    // Nullable fields are bound as SQL NULL, because clearBindings alone would not
                    // make that explicit for each row.
                    if (file.pickCode == null) statement.bindNull(7) else statement.bindString(7, file.pickCode)
                    if (file.code == null) statement.bindNull(8) else statement.bindString(8, file.code)
                    statement.bindLong(9, epoch)
                    statement.executeInsert()
                }
            }
            // Directories follow the same epoch tagging as files so that the final prune can
            // remove vanished paths.
            compileStatement(
                """INSERT INTO directory(source_id,path,scan_epoch) VALUES(?,?,?)
                ON CONFLICT(source_id,path) DO UPDATE SET scan_epoch=excluded.scan_epoch"""
            ).use { statement ->
                page.directories.forEach { path ->
                    statement.clearBindings()
                    statement.bindString(1, sourceId)
                    statement.bindString(2, path)
                    statement.bindLong(3, epoch)
                    statement.executeInsert()
                }
            }
            // Replaces the whole scan row, and marks it complete when this page has no next
            // cursor.
            execSQL(
                "INSERT OR REPLACE INTO scan(source_id,cursor,epoch,complete) VALUES(?,?,?,?)",
                arrayOf(sourceId, page.nextCursor, epoch, if (page.nextCursor == null) 1 else 0)
            )
            // A finished full scan drops everything not seen during it
            if (full && page.nextCursor == null) {
                // This runs only for a full scan, so an incremental scan keeps rows it did not
                // revisit.
                execSQL("DELETE FROM media WHERE source_id=? AND scan_epoch<>?", arrayOf(sourceId, epoch))
                execSQL("DELETE FROM directory WHERE source_id=? AND scan_epoch<>?", arrayOf(sourceId, epoch))
            }
            setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful this rolls back every statement on the page,
            // including the cursor update.
            endTransaction()
        }
    }

    /**
     * Returns the cursor and epoch as a pair, or null when the source has no scan row. A null
     * cursor means starting from the beginning.
     */
    fun scanState(id: String): Pair<String?, Long>? = readableDatabase.rawQuery(
        "SELECT cursor,epoch FROM scan WHERE source_id=?", arrayOf(id)
    ).use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null }

    /**
     * Resets the cursor and starts a new epoch, so rows from earlier scans no longer match and can
     * be pruned when this scan completes.
     */
    fun startScan(id: String) = writableDatabase.execSQL(
        "INSERT OR REPLACE INTO scan(source_id,cursor,epoch,complete) VALUES(?,?,?,0)",
        arrayOf(id, null, System.currentTimeMillis())
    )

    /**
     * Returns the stored directory paths for a source in alphabetical order.
     */
    fun directories(id: String): List<String> = readableDatabase.rawQuery(
        "SELECT path FROM directory WHERE source_id=? ORDER BY path", arrayOf(id)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Returns at most 8 distinct parent ids for the source, taken from its media.
     */
    fun recentParents(id: String): List<String> = readableDatabase.rawQuery(
        "SELECT DISTINCT parent_id FROM media WHERE source_id=? ORDER BY updated DESC LIMIT 8",
        arrayOf(id)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    // Returns the stored rotation offset and advances it by 16 directories for the next call
    fun nextDirectoryRotation(id: String, total: Int): Int = writableDatabase.run {
        // The read and the advance share one transaction, so two calls cannot both return the same
        // offset from a committed state.
        beginTransaction()
        try {
            val current = rawQuery("SELECT rotation FROM sync WHERE source_id=?", arrayOf(id))
                .use { if (it.moveToFirst()) it.getInt(0) else 0 }
            // The stored value wraps around modulo total, for example current 32 with total 40
            // stores 8. A total of 0 stores 0 instead of dividing by zero.
            execSQL(
                "INSERT OR REPLACE INTO sync(source_id,rotation) VALUES(?,?)",
                arrayOf(id, if (total == 0) 0 else (current + 16) % total)
            )
            setTransactionSuccessful()
            // Returns the offset as read, before advancing, and 0 for a source with no row.
            current
        } finally {
            endTransaction()
        }
    }

    // Empty lookups are retried after a day, successful ones after a week
    fun metadataFresh(code: String, now: Long): Boolean = readableDatabase.rawQuery(
        "SELECT actresses,cover_url,checked_at FROM metadata WHERE code=?", arrayOf(code)
    ).use { cursor ->
        if (!cursor.moveToFirst()) return false
        // A missing row makes the function return false above, so an unseen code is never fresh.
        val actresses = cursor.getString(0)
        // Counts as an empty result only when there are no actresses and no cover, and tags are
        // ignored.
        val noCover = actresses.jsonList().isEmpty() && cursor.getString(1) == null
        // The limits are one day and seven days in milliseconds: an empty result checked 2 days
        // ago, that is 172,800,000 ms, is stale, while a full one is still fresh.
        now - cursor.getLong(2) < if (noCover) 86_400_000 else 604_800_000
    }

    /**
     * Copies the cached metadata onto every media row with this code. The EXISTS guard keeps the
     * subqueries from writing NULL when nothing is cached, and each of the five placeholders is
     * bound to the code.
     */
    fun applyCachedMetadata(code: String) = writableDatabase.execSQL(
        """UPDATE media SET actresses=(SELECT actresses FROM metadata WHERE code=?),
            tags=(SELECT tags FROM metadata WHERE code=?),cover_url=(SELECT cover_url FROM metadata WHERE code=?)
            WHERE code=? AND EXISTS(SELECT 1 FROM metadata WHERE code=?)""",
        arrayOf(code, code, code, code, code)
    )

    /**
     * Upserts the cache entry, stamps checked_at, then pushes it onto matching media rows, all in
     * one transaction.
     */
    fun updateMetadata(code: String, actresses: List<String>, tags: List<String>, cover: String?, now: Long) =
        writableDatabase.run {
            beginTransaction()
            try {
                execSQL(
                    """INSERT INTO metadata(code,actresses,tags,cover_url,checked_at) VALUES(?,?,?,?,?)
                    ON CONFLICT(code) DO UPDATE SET actresses=excluded.actresses,tags=excluded.tags,
                    cover_url=excluded.cover_url,checked_at=excluded.checked_at""",
                    arrayOf(code, actresses.listJson(), tags.listJson(), cover, now)
                )
                // Runs on the same database inside the open transaction, so the cache and the
                // media rows commit or roll back together.
                applyCachedMetadata(code)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }

    fun setFavorite(item: SourceFile, value: Boolean) = writableDatabase.execSQL(
        "UPDATE media SET favorite=? WHERE source_id=? AND file_id=?",
        arrayOf(if (value) 1 else 0, item.sourceId, item.fileId)
    )

    /**
     * Marks progress as saved even when positionMs is 0, which is how an explicitly saved position
     * differs from the default.
     */
    fun saveProgress(item: SourceFile, positionMs: Long, durationMs: Long) = writableDatabase.execSQL(
        "UPDATE media SET resume_ms=?,duration_ms=?,progress_saved=1 WHERE source_id=? AND file_id=?",
        arrayOf(positionMs, durationMs, item.sourceId, item.fileId)
    )

    /**
     * The watched_at=0 condition keeps the first timestamp, and later calls change nothing.
     */
    fun markWatched(item: SourceFile, at: Long) = writableDatabase.execSQL(
        "UPDATE media SET watched_at=? WHERE source_id=? AND file_id=? AND watched_at=0",
        arrayOf(at, item.sourceId, item.fileId)
    )

    /**
     * Replaces the provider state for the whole source: it first zeroes every row, then sets only
     * the listed ids, so files dropped from the activity end up at 0.
     */
    fun updateAccountActivity(sourceId: String, activity: SourceAccountActivity) = writableDatabase.run {
        beginTransaction()
        try {
            execSQL(
                "UPDATE media SET provider_starred=0,remote_progress_ms=0,remote_duration_ms=0 WHERE source_id=?",
                arrayOf(sourceId)
            )
            // A file id with no matching row updates nothing and raises no error.
            compileStatement(
                """UPDATE media SET provider_starred=?,remote_progress_ms=?,
                remote_duration_ms=? WHERE source_id=? AND file_id=?"""
            ).use { statement ->
                (activity.starred + activity.progress.keys).forEach { id ->
                    val progress = activity.progress[id]
                    statement.clearBindings()
                    // An id can be starred without progress or have progress without a star, and
                    // the missing part is written as 0.
                    statement.bindLong(1, if (id in activity.starred) 1 else 0)
                    // The pair is read as position first and duration second, matching
                    // remote_progress_ms and remote_duration_ms.
                    statement.bindLong(2, progress?.first ?: 0)
                    statement.bindLong(3, progress?.second ?: 0)
                    statement.bindString(4, sourceId)
                    statement.bindString(5, id)
                    statement.executeUpdateDelete()
                }
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Deletes a source from the four source-keyed tables atomically. The metadata cache is keyed
     * by code, not by source, so its entries are kept.
     */
    fun removeSource(id: String) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.execSQL("DELETE FROM media WHERE source_id=?", arrayOf(id))
            writableDatabase.execSQL("DELETE FROM scan WHERE source_id=?", arrayOf(id))
            writableDatabase.execSQL("DELETE FROM directory WHERE source_id=?", arrayOf(id))
            writableDatabase.execSQL("DELETE FROM sync WHERE source_id=?", arrayOf(id))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }
}
