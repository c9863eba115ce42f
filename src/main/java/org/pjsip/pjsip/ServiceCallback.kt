/*
 * Turns SipService's reports into broadcasts within the app. Each method builds an Intent from its
 * action constant and extras, then sends it limited to this package. CallActivity and the test
 * host register for every name in actions.
 */
package org.pjsip.pjsip

import android.content.Context
import android.content.Intent

/**
 * Sends what SipService reports as broadcasts within the app, one action a report, with the values
 * as extras.
 */
class ServiceCallback(private val context: Context) {

    fun onRegStatusChanged(status: Int) = send(Intent(actionRegStatusChanged).putExtra(extraStatus, status))

    fun onSipStateChanged(started: Boolean) = send(Intent(actionSipStateChanged).putExtra(extraStarted, started))

    fun onCallCreated(callId: Int, callerName: String) =
            send(Intent(actionCallCreated).putExtra(extraCallId, callId).putExtra(extraCallerName, callerName))

    fun onCallStateChanged(callId: Int) = send(Intent(actionCallStateChanged).putExtra(extraCallId, callId))

    fun onSpeakerChanged(speakerOn: Boolean) = send(Intent(actionSpeakerChanged).putExtra(extraSpeakerOn, speakerOn))

    private fun send(intent: Intent) {
        // setPackage keeps the broadcast inside the app, which suits receivers registered as not
        // exported.
        context.sendBroadcast(intent.setPackage(context.packageName))
    }

    companion object {
        const val actionRegStatusChanged = "org.pjsip.pjsip.REG_STATUS_CHANGED"
        const val actionSipStateChanged = "org.pjsip.pjsip.SIP_STATE_CHANGED"
        const val actionCallCreated = "org.pjsip.pjsip.CALL_CREATED"
        const val actionCallStateChanged = "org.pjsip.pjsip.CALL_STATE_CHANGED"
        const val actionSpeakerChanged = "org.pjsip.pjsip.SPEAKER_CHANGED"
        /**
         * Used to build receivers' IntentFilters. A new action must be added here too, or no
         * receiver hears it.
         */
        val actions = listOf(actionRegStatusChanged, actionSipStateChanged, actionCallCreated, actionCallStateChanged, actionSpeakerChanged)

        const val extraStatus = "status"
        const val extraStarted = "started"
        const val extraCallId = "call_id"
        const val extraCallerName = "caller_name"
        const val extraSpeakerOn = "speaker_on"
    }
}
