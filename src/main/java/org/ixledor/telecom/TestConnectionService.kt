/*
 * Provides a SIM-free test line: it registers a self-managed phone account and answers the telecom
 * system's connection requests with fake connections. ringIn and dialOut register the account
 * first and then ask the telecom system for a call, which arrives here in
 * onCreateIncomingConnection or onCreateOutgoingConnection. Each new FakeConnection is stored in
 * `current`, where endCurrent can end it as a remote hang-up.
 */
package org.ixledor.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * A fake line that needs no SIM, so the call paths can be exercised
 * without a real call.
 */
class TestConnectionService : ConnectionService() {

    /**
     * Maps each telecom request to a state change: answer and unhold go active, hold goes on hold,
     * and reject, disconnect and abort end the call with causes REJECTED, LOCAL and CANCELED.
     */
    class FakeConnection() : Connection() {
        init {
            connectionProperties = PROPERTY_SELF_MANAGED
            connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or
                CAPABILITY_MUTE
            audioModeIsVoip = true
        }
        override fun onAnswer() = setActive()
        override fun onReject() = finish(DisconnectCause.REJECTED)
        override fun onDisconnect() = finish(DisconnectCause.LOCAL)
        override fun onAbort() = finish(DisconnectCause.CANCELED)
        override fun onHold() = setOnHold()
        override fun onUnhold() = setActive()
        override fun onPlayDtmfTone(c: Char) { Log.i(CallRegistry.TAG, "fake line DTMF $c") }
        /**
         * The identity check keeps a newer connection in `current` when an older one ends.
         */
        fun finish(cause: Int) {
            setDisconnected(DisconnectCause(cause)); destroy()
            if (current == this) current = null
        }
    }

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest
    ): Connection {
        // Takes the number from the top-level extras first, then from the nested incoming-call
        // extras that ringIn fills, else uses the fixed fallback.
        val num = request.extras?.getString("num")
            ?: request.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
                ?.getString("num") ?: "5550100"
        return FakeConnection().apply {
            setAddress(Uri.fromParts("tel", num, null), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName("Tether test", TelecomManager.PRESENTATION_ALLOWED)
            setRinging()
            current = this
        }
    }

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest
    ): Connection = FakeConnection().apply {
        setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        setDialing()
        current = this
        // goes active after 1.5 s
        Handler(mainLooper).postDelayed({ setActive() }, 1500)
    }

    companion object {
        const val ID = "tether-test"
        /**
         * Holds only one connection, so a new call replaces the last one and endCurrent reaches
         * only the newest.
         */
        @Volatile var current: FakeConnection? = null

        fun handle(ctx: Context) = PhoneAccountHandle(
            ComponentName(ctx, TestConnectionService::class.java), ID)

        fun register(ctx: Context) {
            // Every ringIn and dialOut registers this account again, so callers need no separate
            // setup step.
            val acct = PhoneAccount.builder(handle(ctx), "Tether test line")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).build()
            ctx.getSystemService(TelecomManager::class.java).registerPhoneAccount(acct)
        }

        /** Make the fake line ring (auto-registers first). */
        fun ringIn(ctx: Context, num: String) {
            register(ctx)
            val extras = Bundle().apply {
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, Bundle().apply {
                    putString("num", num)
                })
            }
            ctx.getSystemService(TelecomManager::class.java)
                .addNewIncomingCall(handle(ctx), extras)
        }

        fun endCurrent() = current?.finish(DisconnectCause.REMOTE)

        /** Outgoing call on the fake line: it dials, then goes active. */
        fun dialOut(ctx: Context, num: String) {
            // Allows only +10000000001 through +10000000009; "+10000000000" or any other number
            // makes require throw IllegalArgumentException before anything is registered or
            // dialed.
            require(num.matches(Regex("""\+1000000000[1-9]"""))) { "test numbers +1000000000x only" }
            register(ctx)
            val extras = Bundle().apply {
                // Places the call on the test account, whose handle names this service, rather
                // than on a SIM.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
            }
            ctx.getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", num, null), extras)
        }
    }
}
