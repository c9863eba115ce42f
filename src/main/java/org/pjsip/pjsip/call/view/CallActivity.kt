/*
 * Shows the service's calls and lets the user pick one and act on it. onCreate binds SipService
 * and registers for ServiceCallback's broadcasts. Every broadcast and the connection itself
 * refresh the list from the service. Selection is kept on the calls as isSelected, so Answer, Hang
 * up and the transfers all find their target through selectedCall. Each of these does nothing
 * until the service is bound and a call is selected.
 */
package org.pjsip.pjsip.call.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.ListView
import androidx.core.content.ContextCompat
import app.sip.account.SipCall
import app.sip.account.SipContact
import listener.UserActionListener
import org.pjsip.pjsip.ServiceCallback
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.pjsip_status_code
import pjsip.call.view.CallsAdapter
import pjsip.call.view.UsersAdapter
import se.weblink.teleman.R
import se.weblink.unified.AppPreferences

/**
 * The call screen: the service's calls, the users to transfer to, and Answer and Hang up for the
 * selected call.
 */
class CallActivity : Activity(), UserActionListener {

    private var service: SipService? = null
    private lateinit var callsAdapter: CallsAdapter

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder is the service's in-process LocalBinder, so it can be cast and the
            // service called directly.
            service = (binder as SipService.LocalBinder).getService()
            service?.attachActivity(this@CallActivity)
            refreshCalls()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The last calls stay on screen, but every action finds no selected call until the
            // service is bound again.
            service = null
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refreshCalls()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        callsAdapter = CallsAdapter(this)
        val callList = findViewById<ListView>(R.id.call_list)
        callList.adapter = callsAdapter
        // A row click selects that call and deselects all the others.
        callList.setOnItemClickListener { _, _, position, _ -> select(callsAdapter.getItem(position)) }

        val usersAdapter = UsersAdapter(this, ArrayList(), this)
        findViewById<ListView>(R.id.user_list).adapter = usersAdapter
        // Users are read from preferences once, at creation; a user entry missing a key throws out
        // of onCreate.
        usersAdapter.updateUsers(AppPreferences.getInstance(this).getUsers())

        findViewById<Button>(R.id.answer_button).setOnClickListener {
            selectedCall()?.answer(CallOpParam().apply { statusCode = pjsip_status_code.PJSIP_SC_OK })
        }
        findViewById<Button>(R.id.hangup_button).setOnClickListener { selectedCall()?.hangup(CallOpParam()) }

        val filter = IntentFilter()
        ServiceCallback.actions.forEach { filter.addAction(it) }
        // Not exported, so only this package's own broadcasts, which ServiceCallback sends, reach
        // it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        bindService(Intent(this, SipService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        unbindService(connection)
        super.onDestroy()
    }

    private fun refreshCalls() {
        service?.getCallList()?.let { callsAdapter.updateCalls(it) }
    }

    private fun select(call: SipCall) {
        // The comparison is by identity, so at most one listed call ends up selected; a call that
        // is no longer listed leaves none selected.
        service?.getCallList()?.forEach { it.isSelected = it === call }
        callsAdapter.notifyDataSetChanged()
    }

    private fun selectedCall(): SipCall? = service?.getCallList()?.firstOrNull { it.isSelected }

    private fun uriOf(call: SipCall, number: String) = "sip:$number@${call.account.getAccountData().getHostname()}"

    override fun onDirectTransfer(number: String) {
        val call = selectedCall() ?: return
        call.xfer(uriOf(call, number), CallOpParam())
    }

    /** The call is held while a consult call rings the number; SipCall transfers it once that is answered. */
    override fun onAttendedTransfer(number: String) {
        val call = selectedCall() ?: return
        // The flags are set before setHold, so any state callback that follows sees isOnHold and
        // computes isTalking as false.
        call.isOnHold = true
        call.isTransferring = true
        call.setHold(CallOpParam())
        val consult = SipCall(call.account)
        consult.contact = SipContact(number, "")
        // The link is made before makeCall, so even an immediate answer or failure finds heldCall
        // set.
        consult.heldCall = call
        consult.makeCall(uriOf(call, number), CallOpParam())
        refreshCalls()
    }

    override fun onWait(id: String) {
        val call = selectedCall() ?: return
        call.isOnHold = true
        // isTransferring is left alone; isTalking follows on the call's next state callback.
        call.setHold(CallOpParam())
    }
}
