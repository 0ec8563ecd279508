package org.ixledor.telecom

import android.telecom.Call
import android.telecom.InCallService

/**
 * The in-call service telecom binds while there are calls: hands each call to [CallRegistry]
 * and is its handle for mute and audio route while bound.
 */
class TetherInCallService : InCallService() {
    override fun onCreate() {
        super.onCreate()
        CallRegistry.service = this
    }

    override fun onDestroy() {
        CallRegistry.service = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) = CallRegistry.added(call)
    override fun onCallRemoved(call: Call) = CallRegistry.removed(call)
}
