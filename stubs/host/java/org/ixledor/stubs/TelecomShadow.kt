// Stand-in for the device's telecom entry points: TelecomManager hands new calls to the Telecom stand-in.
package org.ixledor.stubs

import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * Robolectric's own TelecomManager shadow only records new calls; this one gives them to
 * [Telecom] once it is installed (and still records those it cannot carry). Listed in
 * robolectric.properties `shadows=`.
 */
@Implements(TelecomManager::class)
class TelecomShadow : ShadowTelecomManager() {
    @Implementation
    override fun addNewIncomingCall(account: PhoneAccountHandle, extras: Bundle?) {
        if (!Telecom.incoming(account, extras)) super.addNewIncomingCall(account, extras)
    }

    @Implementation
    override fun placeCall(address: Uri, extras: Bundle?) {
        if (!Telecom.outgoing(address, extras)) super.placeCall(address, extras)
    }
}
