// Stand-in for the device's call log (CallLog.Calls, authority "call_log"): one SQLite table of calls.
package org.ixledor.stubs

import android.net.Uri

class CallLogProvider : TableProvider() {
    override val schema = listOf(
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER, " +
            "duration INTEGER DEFAULT 0, type INTEGER, subscription_id TEXT, new INTEGER DEFAULT 1)",
    )
    override fun table(uri: Uri) = "calls"
}
