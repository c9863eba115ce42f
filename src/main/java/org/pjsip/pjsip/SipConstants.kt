/*
 * Names the intent actions and extras that SipService reads. The action strings share
 * ServiceCallback's prefix but differ from its actions, so commands and reports never share a
 * name.
 */
package org.pjsip.pjsip

/**
 * The names of the intents' actions and extras that SipService reads.
 */
interface SipConstants {
    companion object {
        const val logTagPrefix = "PjsipAndroid "

        const val actionStartSip = "org.pjsip.pjsip.START_SIP"
        const val actionStopSip = "org.pjsip.pjsip.STOP_SIP"
        const val actionRegStatus = "org.pjsip.pjsip.REG_STATUS"
        const val actionRestart = "org.pjsip.pjsip.RESTART"
        const val actionCall = "org.pjsip.pjsip.CALL"
        const val actionToggleSpeaker = "org.pjsip.pjsip.TOGGLE_SPEAKER"

        /**
         * Carries a parcelable account data object, as the tests put it in the intent.
         */
        const val extraAccount = "account"
        const val extraRestart = "restart"
        const val extraCallerName = "caller_name"
        const val extraCallerNumber = "caller_number"
    }
}
