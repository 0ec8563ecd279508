// Stand-in for the device's SMS provider (Telephony.Sms, authority "sms"): one SQLite table of texts, one thread per address.
package org.ixledor.stubs

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telephony.PhoneNumberUtils

class SmsProvider : TableProvider() {
    override val schema = listOf(
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
            "date INTEGER, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)",
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)",
    )
    override fun table(uri: Uri) = "sms"

    // As the real provider does, a text without a thread joins (or opens) the one of its address.
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        if (!v.containsKey("date")) v.put("date", System.currentTimeMillis())
        if (!v.containsKey("thread_id")) {
            val key = PhoneNumberUtils.normalizeNumber(v.getAsString("address") ?: "")
            db.insertWithOnConflict("threads", null, ContentValues().apply { put("address", key) }, SQLiteDatabase.CONFLICT_IGNORE)
            db.query("threads", arrayOf("_id"), "address = ?", arrayOf(key), null, null, null).use { c ->
                if (c.moveToFirst()) v.put("thread_id", c.getLong(0))
            }
        }
        return super.insert(uri, v)
    }
}
