package org.ixledor.data

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Log
import org.ixledor.core.Phone
import org.ixledor.data.Lists.Companion.TAG
import org.json.JSONArray
import org.json.JSONObject
import android.provider.ContactsContract.CommonDataKinds.Phone as PhoneKind

/** The phone's address book (ContactsContract). */
class ContactsRepo(private val ctx: Context) {

    /** One aggregated contact as the centrals see it. */
    data class Contact(val id: Long, val name: String, val phones: List<Phone>, val emails: List<String>, val starred: Boolean) {
        /** Estimated size on the wire, for paging. */
        fun weight(): Int = 60 + name.length * 3 +
            phones.sumOf { 30 + it.n.length + it.type.length + (it.label?.length ?: 0) * 3 } +
            emails.sumOf { 4 + it.length * 3 }

        fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
            .put("phones", JSONArray(phones.map { it.json() }))
            .put("emails", JSONArray(emails))
            .put("starred", starred)
    }

    /** Changes whenever a contact is added, edited, starred or removed. */
    fun version(): String = try {
        ctx.contentResolver.query(Contacts.CONTENT_URI,
            arrayOf(Contacts._ID, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP), null, null, null)?.use { c ->
            var last = 0L
            while (c.moveToNext()) last = maxOf(last, c.getLong(1))
            "${c.count}-$last"
        } ?: ""
    } catch (_: Throwable) { "" }

    @Volatile private var cache: Pair<String, List<Contact>>? = null

    /** Every contact with a name, number or email; [cached] reuses the last read while [version] is unchanged. */
    fun all(cached: Boolean = true): List<Contact> {
        val v = version()
        if (cached) cache?.let { (cv, list) -> if (cv == v && v.isNotEmpty()) return list }
        val byId = linkedMapOf<Long, Triple<Pair<String, Boolean>, MutableList<Phone>, MutableList<String>>>()
        try {
            ctx.contentResolver.query(Data.CONTENT_URI,
                arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DISPLAY_NAME, Data.STARRED),
                "${Data.MIMETYPE} IN (?,?,?)",
                arrayOf(StructuredName.CONTENT_ITEM_TYPE, PhoneKind.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
                "${Data.CONTACT_ID} ASC, ${Data._ID} ASC")?.use { c ->
                while (c.moveToNext()) {
                    val e = byId.getOrPut(c.getLong(0)) {
                        Triple((c.getString(5) ?: "") to (c.getInt(6) != 0), mutableListOf(), mutableListOf())
                    }
                    val value = c.getString(2)?.takeIf { it.isNotBlank() } ?: continue
                    when (c.getString(1)) {
                        PhoneKind.CONTENT_ITEM_TYPE -> e.second += phone(value, c.getInt(3), c.getString(4))
                        Email.CONTENT_ITEM_TYPE -> e.third += value
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "contacts unreadable: ${e.message}")
            return emptyList()
        }
        val list = byId.map { (id, e) -> Contact(id, e.first.first, e.second, e.third, e.first.second) }
        cache = v to list
        return list
    }

    /** Insert a contact; returns its contact id, or -1. A dry add writes nothing and returns 0. */
    fun add(name: String, phones: List<Phone>, emails: List<String>, dry: Boolean = false): Long {
        if (dry) return 0
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build(),
        )
        ops.addAll(dataOps(name, phones, emails) { it.withValueBackReference(Data.RAW_CONTACT_ID, 0) })
        val raw = ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri
            ?.let { ContentUris.parseId(it) } ?: return -1
        return ctx.contentResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw),
            arrayOf(RawContacts.CONTACT_ID), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        } ?: -1
    }

    /**
     * Replace a contact's name, numbers and emails. Returns an error, or null when done. A dry
     * update only checks that the contact exists.
     */
    fun update(id: Long, name: String, phones: List<Phone>, emails: List<String>, dry: Boolean = false): String? {
        val raws = ctx.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
            "${RawContacts.CONTACT_ID} = ? AND ${RawContacts.DELETED} = ?", arrayOf(id.toString(), "0"),
            "${RawContacts._ID} ASC")?.use { c -> buildList<Long> { while (c.moveToNext()) add(c.getLong(0)) } }
            ?: return "contacts unavailable"
        if (raws.isEmpty()) return "no such contact"
        if (dry) return null
        // The old name, numbers and emails of every raw contact go; the new ones land on the first.
        val ops = arrayListOf(
            ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("${Data.CONTACT_ID} = ? AND ${Data.MIMETYPE} IN (?,?,?)", arrayOf(id.toString(),
                    StructuredName.CONTENT_ITEM_TYPE, PhoneKind.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE))
                .build(),
        )
        ops.addAll(dataOps(name, phones, emails) { it.withValue(Data.RAW_CONTACT_ID, raws.first()) })
        ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        return null
    }

    private fun dataOps(name: String, phones: List<Phone>, emails: List<String>,
                        raw: (ContentProviderOperation.Builder) -> ContentProviderOperation.Builder): List<ContentProviderOperation> {
        fun row(mime: String, values: ContentValues) =
            raw(ContentProviderOperation.newInsert(Data.CONTENT_URI)).withValue(Data.MIMETYPE, mime).withValues(values).build()
        val out = mutableListOf<ContentProviderOperation>()
        if (name.isNotBlank()) out += row(StructuredName.CONTENT_ITEM_TYPE,
            ContentValues().apply { put(StructuredName.DISPLAY_NAME, name.trim()) })
        phones.forEach { p ->
            val type = TYPES.entries.firstOrNull { it.value == p.type }?.key ?: PhoneKind.TYPE_CUSTOM
            out += row(PhoneKind.CONTENT_ITEM_TYPE, ContentValues().apply {
                put(PhoneKind.NUMBER, p.n); put(PhoneKind.TYPE, type)
                // A type Android has no name for is kept as the label.
                if (type == PhoneKind.TYPE_CUSTOM) put(PhoneKind.LABEL, p.label ?: p.type)
            })
        }
        emails.forEach { e -> out += row(Email.CONTENT_ITEM_TYPE, ContentValues().apply { put(Email.ADDRESS, e) }) }
        return out
    }

    private fun phone(n: String, type: Int, label: String?): Phone =
        if (type == PhoneKind.TYPE_CUSTOM) Phone(n, "custom", label) else Phone(n, TYPES[type] ?: "other")

    /** Rows changed, or -1 when refused. A dry change writes nothing and returns 0. */
    fun setStarred(id: Long, on: Boolean, dry: Boolean = false): Int = if (dry) 0 else try {
        ctx.contentResolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
            ContentValues().apply { put(Contacts.STARRED, if (on) 1 else 0) }, null, null)
    } catch (e: Throwable) {
        Log.w(TAG, "contact star refused: ${e.message}"); -1
    }

    fun isStarred(id: Long): Boolean = runCatching {
        ctx.contentResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
            arrayOf(Contacts.STARRED), null, null, null)?.use { c -> c.moveToFirst() && c.getInt(0) != 0 }
    }.getOrNull() ?: false

    /** Test seam: remove a contact whose numbers are all the project's fake ones (+1000000000x). */
    fun deleteTestContact(id: Long): String {
        val c = all(false).firstOrNull { it.id == id }
        if (c == null || c.phones.isEmpty() || !c.phones.all { TEST_NUMBER.matches(it.n.filter { ch -> !ch.isWhitespace() }) })
            return "refused: test contacts only"
        val n = ctx.contentResolver.delete(
            RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
            "${RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()))
        return "deleted=$n"
    }

    companion object {
        private val TEST_NUMBER = Regex("\\+?1000000000\\d")
        private val TYPES = mapOf(
            PhoneKind.TYPE_HOME to "home", PhoneKind.TYPE_MOBILE to "mobile", PhoneKind.TYPE_WORK to "work",
            PhoneKind.TYPE_MAIN to "main", PhoneKind.TYPE_OTHER to "other",
        )
    }
}
