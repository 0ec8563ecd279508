// Stand-in for the device's system providers: installs the SQLite stand-ins into a Robolectric app (and has the device keep a helper host booted) and holds their shared table plumbing.
package org.ixledor.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import java.io.File
import org.robolectric.Robolectric

/** Robolectric has no SMS, call-log, contacts or blocked-number provider: [install] puts the stand-ins in their place. */
object Device {
    fun install() {
        // The device keeps a helper host booted for app_process, while this process lives.
        ProcessBuilder(File("stubs/bin/app_process").absolutePath, "--boot", "${ProcessHandle.current().pid()}")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true)
            .apply { environment()["TETHER_DEVICE_DIR"] = AdbDaemon.dir.path }.start().waitFor()
        // The databases of an earlier install (an earlier test) are closed rather than left to the collector.
        TableProvider.opened.forEach { it.close() }
        TableProvider.opened.clear()
        Robolectric.setupContentProvider(SmsProvider::class.java, Telephony.Sms.CONTENT_URI.authority)
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(BlockedProvider::class.java, BlockedNumberContract.AUTHORITY)
    }
}

/** A provider over one in-memory SQLite database; a numeric last path segment selects one row by _id. */
abstract class TableProvider : ContentProvider() {
    protected lateinit var db: SQLiteDatabase
    protected abstract val schema: List<String>
    /** The table (or view) a path reads from and writes to. */
    protected abstract fun table(uri: Uri): String

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        opened += db
        schema.forEach(db::execSQL)
        return true
    }

    override fun getType(uri: Uri): String? = null

    protected fun where(uri: Uri, sel: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel to args
        return (if (sel == null) "_id = ?" else "_id = ? AND ($sel)") to arrayOf(id.toString()) + (args ?: emptyArray())
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val a = queryArgs ?: Bundle.EMPTY
        val (sel, args) = where(uri, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
        val limit = if (a.containsKey(ContentResolver.QUERY_ARG_LIMIT)) a.getInt(ContentResolver.QUERY_ARG_LIMIT).toString() else null
        return db.query(table(uri), projection, sel, args, null, null, a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
        }, null)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values ?: ContentValues())
        if (id < 0) return null
        changed(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.update(table(uri), values, sel, args).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.delete(table(uri), sel, args).also { if (it > 0) changed(uri) }
    }

    protected fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    companion object { internal val opened = mutableListOf<SQLiteDatabase>() }
}
