// Stand-in for the device's contacts provider (ContactsContract, authority "com.android.contacts"): contacts, raw contacts and data in SQLite, one raw contact per contact.
package org.ixledor.stubs

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProvider : TableProvider() {
    override val schema = listOf(
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER DEFAULT 0, " +
            "contact_last_updated_timestamp INTEGER)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, deleted INTEGER DEFAULT 0, " +
            "account_name TEXT, account_type TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
            "data1 TEXT, data2 TEXT, data3 TEXT)",
        "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, contacts.display_name AS display_name, " +
            "contacts.starred AS starred FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id " +
            "JOIN contacts ON contacts._id = raw_contacts.contact_id",
    )

    // contacts, raw_contacts and data; data is read through its view, which carries the contact's columns
    override fun table(uri: Uri) = uri.pathSegments.first()

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor =
        if (table(uri) == "data") {
            val a = queryArgs ?: Bundle.EMPTY
            db.query("view_data", projection, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
                a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER))
        } else super.query(uri, projection, queryArgs, cancellationSignal)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        // Inserting into contacts gives null here, whereas the platform provider refuses such
        // inserts with an exception, since it creates contacts only through aggregation.
        when (table(uri)) {
            "raw_contacts" -> {
                // The new raw contact gets a contact of its own (no aggregation here).
                val contact = db.insert("contacts", null, ContentValues().apply { put("contact_last_updated_timestamp", stamp()) })
                v.put("contact_id", contact)
            }
            "contacts" -> return null
        }
        return super.insert(uri, v)?.also { if (table(uri) == "data") refresh(contactsOf("_id = ?", arrayOf(it.lastPathSegment!!))) }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return when (table(uri)) {
            "contacts" -> db.update("contacts", ContentValues(values).apply { put("contact_last_updated_timestamp", stamp()) }, sel, args)
            "data" -> {
                val contacts = contactsOf(sel, args)
                db.update("data", values, "_id IN (SELECT _id FROM view_data${sel?.let { " WHERE $it" } ?: ""})", args)
                    .also { refresh(contacts) }
            }
            else -> db.update(table(uri), values, sel, args)
        }.also { if (it > 0) changed(uri) }
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        // Deleting from contacts changes nothing and returns 0, whereas the platform provider
        // deletes the contact together with its raw contacts.
        return when (table(uri)) {
            "data" -> {
                val contacts = contactsOf(sel, args)
                db.delete("data", "_id IN (SELECT _id FROM view_data${sel?.let { " WHERE $it" } ?: ""})", args)
                    .also { refresh(contacts) }
            }
            // A removed raw contact takes its data along, and its contact once no raw contact is left.
            "raw_contacts" -> {
                // Raw contacts are removed at once, not marked deleted as the platform provider
                // marks them for callers that are not sync adapters.
                val raws = "SELECT _id FROM raw_contacts${sel?.let { " WHERE $it" } ?: ""}"
                db.delete("data", "raw_contact_id IN ($raws)", args)
                db.delete("raw_contacts", sel, args).also {
                    db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null)
                }
            }
            else -> 0
        }.also { if (it > 0) changed(uri) }
    }

    private fun contactsOf(sel: String?, args: Array<String>?): List<Long> =
        db.query(true, "view_data", arrayOf("contact_id"), sel, args, null, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }

    // The display name follows the structured name, else the first number, else the first email.
    private fun refresh(contacts: List<Long>) = contacts.forEach { id ->
        db.execSQL(
            "UPDATE contacts SET contact_last_updated_timestamp = ?, display_name = (SELECT data1 FROM view_data " +
                "WHERE contact_id = ? AND mimetype IN (?,?,?) ORDER BY mimetype = ? DESC, mimetype = ? DESC, _id LIMIT 1) WHERE _id = ?",
            arrayOf<Any>(stamp(), id, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
                StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, id),
        )
    }

    // Strictly increasing, so two changes in one millisecond still read as two versions.
    private var last = 0L
    private fun stamp(): Long = maxOf(System.currentTimeMillis(), last + 1).also { last = it }
}
