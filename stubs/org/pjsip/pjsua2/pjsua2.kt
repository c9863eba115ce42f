// Stand-in for the pjsua2 SIP and media library (org.pjsip.pjsua2 and its native libpjsua2), of which
// no build runs on a JVM. It holds only what the app calls: the library's states, transports,
// account registration and calls, answered here as a far end would. Its callbacks arrive later on
// the main looper, as pjsip's own threads would deliver them. Endpoint.receiveInvite stands in for
// an INVITE from the network.
package org.pjsip.pjsua2

import android.os.Handler
import android.os.Looper

enum class pjsua_state { PJSUA_STATE_NULL, PJSUA_STATE_CREATED, PJSUA_STATE_INIT, PJSUA_STATE_STARTING, PJSUA_STATE_RUNNING, PJSUA_STATE_CLOSING }
enum class pjsip_status_code { PJSIP_SC_OK, PJSIP_SC_UNAUTHORIZED, PJSIP_SC_SERVICE_UNAVAILABLE }
enum class pjsip_inv_state { PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY, PJSIP_INV_STATE_CONNECTING, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED }
enum class pjsip_transport_type_e { PJSIP_TRANSPORT_UDP, PJSIP_TRANSPORT_TCP, PJSIP_TRANSPORT_TLS, PJSIP_TRANSPORT_UDP6, PJSIP_TRANSPORT_TCP6, PJSIP_TRANSPORT_TLS6 }
enum class pj_qos_type { PJ_QOS_TYPE_VOICE }
enum class pjmedia_srtp_use { PJMEDIA_SRTP_DISABLED, PJMEDIA_SRTP_OPTIONAL, PJMEDIA_SRTP_MANDATORY }
enum class pjsua_ipv6_use { PJSUA_IPV6_DISABLED, PJSUA_IPV6_ENABLED }
enum class pjsua_stun_use { PJSUA_STUN_USE_DEFAULT }
enum class pjsua_call_flag(private val value: Int) {
    PJSUA_CALL_UPDATE_CONTACT(2), PJSUA_CALL_REINIT_MEDIA(16);
    fun swigValue(): Int = value
}

class UaConfig { var userAgent = ""; var threadCnt = 0L }
class MediaConfig { var hasIoqueue = false; var clockRate = 0L; var quality = 0L; var ecOptions = 0L; var ecTailLen = 0L; var threadCnt = 0L }
class LogConfig { var consoleLevel = 0L; var level = 0L }
class EpConfig { val uaConfig = UaConfig(); val medConfig = MediaConfig(); val logConfig = LogConfig() }
class TransportConfig { var qosType: pj_qos_type? = null; var port = 0L }
class Version(val full: String)
class AudDevManager

class AuthCredInfo(val scheme: String, val realm: String, val username: String, val dataType: Int, val data: String)
class AccountMediaConfig {
    private var srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED
    var ipv6Use = pjsua_ipv6_use.PJSUA_IPV6_DISABLED
    fun setSrtpUse(value: pjmedia_srtp_use) { srtpUse = value }
    fun getSrtpUse(): pjmedia_srtp_use = srtpUse
}
class AccountRegConfig { var registrarUri = ""; var timeoutSec = 0L }
class AccountSipConfig { val authCreds = ArrayList<AuthCredInfo>(); val proxies = ArrayList<String>(); var transportId = -1 }
class AccountNatConfig { var iceEnabled = true; var mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT; var sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT }
class AccountIpChangeConfig { var hangupCalls = true; var reinviteFlags = 0L }
class AccountConfig {
    var idUri = ""
    val mediaConfig = AccountMediaConfig()
    val regConfig = AccountRegConfig()
    val sipConfig = AccountSipConfig()
    val natConfig = AccountNatConfig()
    val ipChangeConfig = AccountIpChangeConfig()
}

class OnRegStateParam(private val code: pjsip_status_code, private val expiration: Int) {
    fun getCode(): pjsip_status_code = code
    fun getExpiration(): Int = expiration
}
class OnIncomingCallParam(val callId: Int)
class OnCallStateParam
class CallInfo(var state: pjsip_inv_state, val remoteUri: String)
class CallOpParam { var statusCode = pjsip_status_code.PJSIP_SC_OK }

private fun later(delayMs: Long = 0, block: () -> Unit) { Handler(Looper.getMainLooper()).postDelayed(block, delayMs) }

class Endpoint {
    private var state = pjsua_state.PJSUA_STATE_NULL
    private val transports = ArrayList<pjsip_transport_type_e>()
    private val audDevManager = AudDevManager()
    internal val accounts = ArrayList<Account>()
    private var deleted = false

    init { current = this }

    fun libCreate() { state = pjsua_state.PJSUA_STATE_CREATED }
    /**
     * Does nothing, unlike pjsua2, which registers the calling thread with pjlib.
     */
    fun libRegisterThread(name: String) {}
    /**
     * A fixed version string, not the linked library's.
     */
    fun libVersion() = Version("pjsua2 stand-in 1.0")
    fun libInit(config: EpConfig) { state = pjsua_state.PJSUA_STATE_INIT }
    fun libStart() { state = pjsua_state.PJSUA_STATE_RUNNING }
    /** Like the native object, a deleted endpoint is no longer there to ask. */
    fun libGetState(): pjsua_state { check(!deleted) { "Endpoint used after delete()" }; return state }
    fun libDestroy() {
        state = pjsua_state.PJSUA_STATE_CLOSING
        accounts.clear()
        transports.clear()
        state = pjsua_state.PJSUA_STATE_NULL
    }
    fun delete() { deleted = true }
    /**
     * Ignores the config, so no port is bound; the id is just the transport's index in creation
     * order.
     */
    fun transportCreate(type: pjsip_transport_type_e, config: TransportConfig): Int { transports.add(type); return transports.size - 1 }
    internal fun hasTransport(id: Int) = id in transports.indices
    fun audDevManager() = audDevManager

    /** In place of the network: an INVITE from callerUri to the account whose idUri is accountUri. */
    fun receiveInvite(accountUri: String, callerUri: String) {
        val account = accounts.firstOrNull { it.config?.idUri == accountUri } ?: return
        val callId = Call.nextId++
        Call.invites[callId] = callerUri
        later { account.onIncomingCall(OnIncomingCallParam(callId)) }
    }

    companion object {
        internal var current: Endpoint? = null
        @JvmStatic fun instance(): Endpoint = current!!
    }
}

open class Account {
    internal var config: AccountConfig? = null
    val id: Int = nextId++

    fun create(config: AccountConfig?) { Endpoint.current?.accounts?.add(this); modify(config) }
    fun modify(config: AccountConfig?) { this.config = config; setRegistration(true) }
    fun delete() { Endpoint.current?.accounts?.remove(this) }

    /** A REGISTER as a registrar answers it; renew false unregisters. */
    fun setRegistration(renew: Boolean) {
        val config = config ?: return
        // No REGISTER is sent and the registrar URI is ignored, unlike pjsua2. The outcome depends
        // only on the transport id and on whether the first credential has data, with timeoutSec
        // as the expiration.
        val param = when {
            !renew -> OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 0)
            Endpoint.current?.hasTransport(config.sipConfig.transportId) != true ->
                OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, 0)
            config.sipConfig.authCreds.firstOrNull()?.data.isNullOrEmpty() ->
                OnRegStateParam(pjsip_status_code.PJSIP_SC_UNAUTHORIZED, 0)
            else -> OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, config.regConfig.timeoutSec.toInt())
        }
        later { onRegState(param) }
    }

    open fun onRegState(prm: OnRegStateParam) {}
    open fun onIncomingCall(prm: OnIncomingCallParam) {}

    private companion object { var nextId = 0 }
}

/** A call as the far end takes it: an answered or outgoing call is confirmed, a transfer or hang-up ends it. */
open class Call(account: Account, callId: Int = -1) {
    val id: Int = if (callId < 0) nextId++ else callId
    private val info = CallInfo(
        if (invites.containsKey(id)) pjsip_inv_state.PJSIP_INV_STATE_INCOMING else pjsip_inv_state.PJSIP_INV_STATE_NULL,
        invites.remove(id) ?: "")
    /** The state that the far end has moved the call to; getInfo() shows it once its onCallState is delivered. */
    private var farState = info.state

    /**
     * Returns the same object, which later state changes update; pjsua2's getInfo returns a fresh
     * snapshot on each call.
     */
    fun getInfo(): CallInfo = info

    fun answer(prm: CallOpParam) = moveTo(
        if (prm.statusCode == pjsip_status_code.PJSIP_SC_OK) pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
        else pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
    fun hangup(prm: CallOpParam) = moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
    /** A re-INVITE: the call keeps its state. */
    fun setHold(prm: CallOpParam) = moveTo(farState)
    fun xfer(destUri: String, prm: CallOpParam) = moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
    fun xferReplaces(destCall: Call, prm: CallOpParam) {
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
        destCall.moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
    }

    /** The far end rings, then answers after a second unless the call ends first. */
    fun makeCall(destUri: String, prm: CallOpParam) {
        // The destination is ignored and the far end always answers one second later if the call
        // is still calling; pjsua2 dials destUri.
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_CALLING)
        later(1000) { if (farState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) moveTo(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) }
    }

    private fun moveTo(state: pjsip_inv_state) {
        if (farState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return
        farState = state
        later { info.state = state; onCallState(OnCallStateParam()) }
    }

    open fun onCallState(prm: OnCallStateParam) {}

    internal companion object {
        var nextId = 0
        val invites = HashMap<Int, String>()
    }
}
