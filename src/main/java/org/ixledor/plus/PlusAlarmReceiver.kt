package org.ixledor.plus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.ixledor.TetherApp

// the scheduled-texts alarm armed by PlusTexts.arm; runDue does its work on its own worker
class PlusAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as TetherApp).plus.runDue()
    }
}
