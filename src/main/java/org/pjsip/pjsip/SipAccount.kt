/*
 * Binds the app's account data to pjsua2. create registers the account with the config that
 * accountData builds. pjsua2 then drives onRegState and onIncomingCall, which both forward to the
 * service. calls is shared with SipCall, which adds and removes itself. The copy-on-write list
 * lets readers iterate while callbacks change it, and getCalls hands out a snapshot.
 */
package org.pjsip.pjsip

import app.sip.account.SipCall
import app.sip.account.SipContact
import java.util.concurrent.CopyOnWriteArrayList
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.pjsip_inv_state
import app.sip.account.SipAccount as AccountData

/**
 * The registered pjsua2 account. It keeps its calls, which add themselves on creation and leave once
 * disconnected, and hands pjsua2's callbacks to the service.
 */
class SipAccount(val service: SipService, private val accountData: AccountData) : Account() {

    internal val calls = CopyOnWriteArrayList<SipCall>()

    fun create() {
        create(accountData.buildAccountConfig())
    }

    fun getAccountData(): AccountData = accountData

    /** An incoming call announced outside SIP, before its INVITE. */
    fun createCall(callerName: String, callerNumber: String): SipCall {
        val call = SipCall(this)
        // State and contact are set here because the call has no SIP session yet to supply them.
        call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING
        call.contact = SipContact(callerNumber, callerName)
        return call
    }

    fun getCall(index: Int): SipCall? = calls.getOrNull(index)

    fun getCalls(): List<SipCall> = calls.toList()

    fun getCallCount(): Int = calls.size

    fun hasActiveCalls(): Boolean = calls.isNotEmpty()

    override fun onRegState(prm: OnRegStateParam) {
        service.onRegState(id, prm)
    }

    override fun onIncomingCall(prm: OnIncomingCallParam) {
        val call = SipCall(this, prm.callId)
        val contact = SipContact.fromUri(call.getInfo().remoteUri)
        call.contact = contact
        // The caller name reported is the display name, which is empty when the URI carries none.
        service.getServiceCallback()?.onCallCreated(call.id, contact.displayName)
        service.showCallUi(call)
        service.playRingtone()
    }
}
