/*
 * Tracks one pjsua2 call for the app. Construction adds it to its account's call list. Each pjsua2
 * state callback refreshes state and isTalking, completes or abandons an attended transfer through
 * heldCall, and removes the call once it is disconnected. Every callback ends by reporting the
 * call's id to the account's service.
 */
package app.sip.account

import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjsip_inv_state

/**
 * A call of the account, in its account's list from creation until it is disconnected.
 */
class SipCall(val account: org.pjsip.pjsip.SipAccount, callId: Int = -1) : Call(account, callId) {
	var state: pjsip_inv_state = getInfo().state
	var contact: SipContact? = null
	var isTalking = false
	var isTransferring = false
	var isOnHold = false
	var isSelected = false
	/** Set on the consult call of an attended transfer: the held call to transfer to it once answered. */
	var heldCall: SipCall? = null

	init {
		account.calls.add(this)
	}

	override fun onCallState(prm: OnCallStateParam) {
		val service = account.service
		state = getInfo().state
		isTalking = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && !isOnHold
		if (isTalking) service.stopRingtone()

		val held = heldCall
		if (held != null && state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			heldCall = null
			held.xferReplaces(this, CallOpParam())
		} else if (held != null && state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			// Unanswered: the held call stays on hold.
			heldCall = null
			held.isTransferring = false
			service.onCallStateChanged(held.id)
		}

		if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			account.calls.remove(this)
			// The last call to disconnect ends the service's call; a call still on hold in the
			// list keeps it going.
			if (account.calls.isEmpty()) service.endCall()
		}
		service.onCallStateChanged(id)
	}
}
