// Stand-in for the radio's USSD answer: the network's text for a code comes back once through the caller's Handler.
package org.ixledor.stubs

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTelephonyManager

/** TelephonyManager whose network answers a USSD code by naming it; listed in a test's `@Config(shadows=...)`. */
@Implements(TelephonyManager::class)
class UssdAnswer : ShadowTelephonyManager() {
    @RealObject private lateinit var real: TelephonyManager

    @Implementation
    protected fun sendUssdRequest(code: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        last = callback
        handler.post { callback.onReceiveUssdResponse(real, code, "Network received $code") }
    }

    companion object {
        /** The callback of the latest request, so a test can play a late answer from the radio. */
        @Volatile var last: TelephonyManager.UssdResponseCallback? = null
    }
}
