// Stand-in for the device's blocked-number provider (BlockedNumberContract, authority "com.android.blockednumber"): one SQLite table and its calls.
package org.ixledor.stubs

import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import android.telephony.PhoneNumberUtils

class BlockedProvider : TableProvider() {
    override val schema = listOf("CREATE TABLE blocked (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT)")
    override fun table(uri: Uri) = "blocked"

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS ->
            Bundle().apply { putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true) }
        BlockedNumberContract.METHOD_IS_BLOCKED ->
            Bundle().apply { putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, isBlocked(arg ?: "")) }
        else -> null
    }

    // A number is blocked when a stored one reads the same once formatting is dropped.
    private fun isBlocked(number: String): Boolean {
        val want = PhoneNumberUtils.normalizeNumber(number)
        return db.query("blocked", arrayOf("original_number"), null, null, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }
                .any { PhoneNumberUtils.normalizeNumber(it) == want }
        }
    }
}
