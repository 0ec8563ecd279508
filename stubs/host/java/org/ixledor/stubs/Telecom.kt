// Stand-in for the device's telecom: carries calls between a ConnectionService and the app's InCallService.
package org.ixledor.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.ParcelableConnection
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.android.internal.telecom.IConnectionService
import com.android.internal.telecom.IConnectionServiceAdapter
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.android.internal.telecom.RemoteServiceCallback
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

/**
 * Works over the same binders as the system's telecom: [install] binds the app's InCallService
 * (found by its intent filter); each call that [TelecomShadow] hands over binds the ConnectionService
 * of its account and asks it for a connection. The connection's state reaches the InCallService
 * as an [android.telecom.Call]; the call's answer, reject, disconnect, hold, unhold, DTMF and mute
 * go back to the connection. All binder calls land on the main looper, as on a device.
 */
object Telecom {
    private class Line(val id: String, val account: PhoneAccountHandle, val cs: IConnectionService, val incoming: Boolean) {
        var state = Call.STATE_CONNECTING
        var address: Uri? = null
        var addressShown = TelecomManager.PRESENTATION_ALLOWED
        var name: String? = null
        var nameShown = TelecomManager.PRESENTATION_ALLOWED
        var caps = 0
        var cause: DisconnectCause? = null
        var connected = 0L
        val created = System.currentTimeMillis()
        var shown = false
    }

    private lateinit var app: Context
    private lateinit var main: Handler
    private var inCall: IInCallService? = null
    private var selfManaged = false
    private var count = 0
    private val lines = ConcurrentHashMap<String, Line>()
    private val services = HashMap<ComponentName, IConnectionService>()
    private var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
        CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)

    /** Bind the app's InCallService (once per app); from then on calls on the app's ConnectionServices reach it. */
    fun install(ctx: Context) {
        if (inCall != null && app === ctx.applicationContext) return
        app = ctx.applicationContext
        main = Handler(Looper.getMainLooper())
        lines.clear(); services.clear()
        audio = CallAudioState(false, audio.route, audio.supportedRouteMask)
        val intent = Intent(InCallService.SERVICE_INTERFACE).setPackage(app.packageName)
        val info = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        // Self-managed calls reach only an InCallService that asks for them.
        selfManaged = info.metaData?.getBoolean(TelecomManager.METADATA_INCLUDE_SELF_MANAGED_CALLS) == true
        intent.setClassName(app, info.name)
        val svc = Robolectric.buildService(serviceClass<InCallService>(info.name), intent).create().get()
        // Robolectric gives a new InCallService a Phone without an adapter; telecom's binding builds the real one.
        ReflectionHelpers.setField(svc, "mPhone", null)
        inCall = IInCallService.Stub.asInterface(svc.onBind(intent)).apply {
            setInCallAdapter(inCallAdapter)
            onCallAudioStateChanged(audio)
        }
    }

    /** TelecomManager.addNewIncomingCall; false when not installed. */
    fun incoming(account: PhoneAccountHandle, extras: Bundle?): Boolean = request(account,
        extras?.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri::class.java), extras, true)

    /** TelecomManager.placeCall on the account named in the extras; false when not installed or none is named. */
    fun outgoing(address: Uri, extras: Bundle?): Boolean {
        val account = extras?.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java)
        return account != null && request(account, address, extras, false)
    }

    private fun request(account: PhoneAccountHandle, address: Uri?, extras: Bundle?, incoming: Boolean): Boolean {
        if (inCall == null) return false
        main.post {
            val cs = services.getOrPut(account.componentName) { bind(account.componentName) }
            val id = "TC@${++count}"
            lines[id] = Line(id, account, cs, incoming)
            cs.createConnection(account, id, ConnectionRequest(account, address, extras), incoming, false, null)
        }
        return true
    }

    private fun bind(cn: ComponentName): IConnectionService {
        val intent = Intent(ConnectionService.SERVICE_INTERFACE).setComponent(cn)
        val svc = Robolectric.buildService(serviceClass<Service>(cn.className), intent).create().get()
        return IConnectionService.Stub.asInterface(svc.onBind(intent)).also {
            it.addConnectionServiceAdapter(connectionAdapter, null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Service> serviceClass(name: String) = Class.forName(name) as Class<T>

    /** What the ConnectionService reports about its connections. */
    private val connectionAdapter = binder<IConnectionServiceAdapter> { m, a ->
        if (m == "queryRemoteConnectionServices") (a[0] as RemoteServiceCallback).onResult(emptyList(), emptyList())
        else synchronized(this) { (a.getOrNull(0) as? String)?.let { lines[it] }?.let { connectionEvent(it, m, a) } }
    }

    private fun connectionEvent(l: Line, m: String, a: Array<Any?>) {
        when (m) {
            "handleCreateConnectionComplete" -> (a[2] as ParcelableConnection).let {
                l.state = callState(it.state); l.address = it.handle; l.addressShown = it.handlePresentation
                l.name = it.callerDisplayName; l.nameShown = it.callerDisplayNamePresentation
                l.caps = it.connectionCapabilities; l.cause = it.disconnectCause
                l.shown = selfManaged || it.connectionProperties and Connection.PROPERTY_SELF_MANAGED == 0
                if (l.shown) inCall?.addCall(parcel(l))
                return
            }
            "setActive" -> { l.state = Call.STATE_ACTIVE; if (l.connected == 0L) l.connected = System.currentTimeMillis() }
            "setRinging" -> l.state = Call.STATE_RINGING
            "setDialing" -> l.state = Call.STATE_DIALING
            "setPulling" -> l.state = Call.STATE_PULLING_CALL
            "setOnHold" -> l.state = Call.STATE_HOLDING
            "setDisconnected" -> { l.state = Call.STATE_DISCONNECTED; l.cause = a[1] as DisconnectCause }
            "setAddress" -> { l.address = a[1] as Uri?; l.addressShown = a[2] as Int }
            "setCallerDisplayName" -> { l.name = a[1] as String?; l.nameShown = a[2] as Int }
            "setConnectionCapabilities" -> l.caps = a[1] as Int
            "removeCall" -> {
                lines.remove(l.id)
                if (l.state == Call.STATE_DISCONNECTED) return
                l.state = Call.STATE_DISCONNECTED; l.cause = DisconnectCause(DisconnectCause.UNKNOWN)
            }
            else -> return
        }
        if (l.shown) inCall?.updateCall(parcel(l))
    }

    /** What the InCallService asks of a call, passed on to its connection. */
    private val inCallAdapter = binder<IInCallAdapter> { m, a ->
        val l = (a.getOrNull(0) as? String)?.let { lines[it] }
        when (m) {
            "answerCall" -> if (a[1] == VideoProfile.STATE_AUDIO_ONLY) l?.cs?.answer(l.id, null)
                else l?.cs?.answerVideo(l.id, a[1] as Int, null)
            "rejectCall" -> l?.cs?.reject(l.id, null)
            "disconnectCall" -> l?.cs?.disconnect(l.id, null)
            "holdCall" -> l?.cs?.hold(l.id, null)
            "unholdCall" -> l?.cs?.unhold(l.id, null)
            "playDtmfTone" -> l?.cs?.playDtmfTone(l.id, a[1] as Char, null)
            "stopDtmfTone" -> l?.cs?.stopDtmfTone(l.id, null)
            "mute" -> synchronized(this) {
                audio = CallAudioState(a[0] as Boolean, audio.route, audio.supportedRouteMask)
                inCall?.onCallAudioStateChanged(audio)
            }
        }
    }

    private fun callState(s: Int) = when (s) {
        Connection.STATE_RINGING -> Call.STATE_RINGING
        Connection.STATE_DIALING -> Call.STATE_DIALING
        Connection.STATE_ACTIVE -> Call.STATE_ACTIVE
        Connection.STATE_HOLDING -> Call.STATE_HOLDING
        Connection.STATE_DISCONNECTED -> Call.STATE_DISCONNECTED
        Connection.STATE_PULLING_CALL -> Call.STATE_PULLING_CALL
        else -> Call.STATE_CONNECTING
    }

    // The connection capabilities the lines use (hold, support hold, mute) have the same bits as the call's.
    private fun parcel(l: Line): ParcelableCall = ParcelableCall.ParcelableCallBuilder()
        .setId(l.id).setState(l.state).setDisconnectCause(l.cause).setCapabilities(l.caps)
        .setHandle(l.address).setHandlePresentation(l.addressShown)
        .setCallerDisplayName(l.name).setCallerDisplayNamePresentation(l.nameShown)
        .setAccountHandle(l.account).setConnectTimeMillis(l.connected).setCreationTimeMillis(l.created)
        .setCallDirection(if (l.incoming) Call.Details.DIRECTION_INCOMING else Call.Details.DIRECTION_OUTGOING)
        .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        .createParcelableCall()

    /** A local binder for a telecom AIDL interface whose one-way calls go to [on] by method name. */
    private inline fun <reified T> binder(crossinline on: (String, Array<Any?>) -> Unit): T {
        val b = Binder()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { p, m, a ->
            when (m.name) {
                "asBinder" -> b
                "equals" -> p === a[0]
                "hashCode" -> System.identityHashCode(p)
                "toString" -> "telecom stand-in ${T::class.java.simpleName}"
                else -> { on(m.name, a ?: emptyArray()); null }
            }
        } as T
    }
}
