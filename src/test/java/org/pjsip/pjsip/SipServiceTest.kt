/*
 * Exercises SipService end to end through SipHost, with pjsua2 and Android faked by the test
 * environment. Each test starts the service, sends intents or callbacks and settles. It then
 * asserts on the recorded broadcasts, the library state, notifications, started activities or
 * audio. statuses keeps only the registration codes, so an account that registers reads as 0 then
 * 1.
 */
package org.pjsip.pjsip

import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Vibrator
import android.provider.Settings
import app.sip.account.SipAccount as AccountData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsua_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import se.weblink.unified.AppPreferences

@RunWith(RobolectricTestRunner::class)
class SipServiceTest {

    /**
     * Starts with the shared account as a parcelable extra; another JSON string tests other
     * account data.
     */
    private fun startedHost(json: String = accountJson) = SipHost().create().apply {
        send(SipConstants.actionStartSip) { putExtra(SipConstants.extraAccount, AccountData.fromJson(JSONObject(json))) }
    }

    private fun SipHost.call(name: String = "Alice", number: String = "200") = send(SipConstants.actionCall) {
        putExtra(SipConstants.extraCallerName, name)
        putExtra(SipConstants.extraCallerNumber, number)
    }

    /**
     * Keeps only REG_STATUS_CHANGED broadcasts and parses the number after the =, so
     * "REG_STATUS_CHANGED status=-1" gives -1.
     */
    private val SipHost.statuses get() = broadcasts.filter { it.startsWith("REG_STATUS") }.map { it.substringAfter("=").toInt() }

    @Test
    fun startSipWithAccountRegistersIt() {
        val host = startedHost()
        // The order is asserted too: the started report comes before the account's status goes
        // from 0 to 1.
        assertEquals(listOf("SIP_STATE_CHANGED started=true", "REG_STATUS_CHANGED status=0", "REG_STATUS_CHANGED status=1"), host.broadcasts)
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, Endpoint.instance().libGetState())
    }

    @Test
    fun startSipWithoutAccountTakesItFromPreferencesOrStops() {
        val host = SipHost()
        host.preferences(AppPreferences.accountKey, accountJson)
        // With no account extra, the service takes the account stored in preferences.
        host.create().send(SipConstants.actionStartSip)
        assertEquals(listOf(0, 1), host.statuses)

        val empty = SipHost().create()
        // Cleared after create but before the intent, so it is the start that finds no stored
        // account.
        empty.preferences(AppPreferences.accountKey, null)
        empty.send(SipConstants.actionStartSip)
        assertFalse(empty.running)
    }

    @Test
    fun failedRegistrationIsRetriedTwiceOverTheOtherTransportThenStops() {
        // Emptying the password makes registration fail. The expected list holds three 0s, for the
        // first attempt and two retries, then two -1s before the stop broadcast.
        val host = startedHost(accountJson.replace("secret", ""))
        assertEquals(listOf(0, 0, 0, -1, -1), host.statuses)
        assertEquals("SIP_STATE_CHANGED started=false", host.broadcasts.last())
        assertFalse(host.running)
    }

    @Test
    fun registrationStatusRules() {
        val host = startedHost()
        host.broadcasts.clear()
        // Asking for the status reports the current one without registering again.
        host.send(SipConstants.actionRegStatus)
        assertEquals(listOf(1), host.statuses)
        // A failure with retries left reports 0 and registers again over the other transport.
        host.service.onRegState(0, OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, 0))
        host.settle()
        assertEquals(listOf(1, 0, 1), host.statuses)
        // A 200 without expiration is an unregistration.
        host.service.onRegState(0, OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 0))
        host.settle()
        assertEquals(listOf(1, 0, 1, -1), host.statuses)
        // Callbacks after the library is gone are dropped.
        host.send(SipConstants.actionStopSip)
        // Sent after the stop; the -1 that follows comes from the stop itself, and this callback
        // adds nothing.
        host.service.onRegState(0, OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 10))
        host.settle()
        assertEquals(listOf(1, 0, 1, -1, -1), host.statuses)
    }

    @Test
    fun stopSipRemovesTheAccountAndTheLibrary() {
        val host = startedHost()
        host.broadcasts.clear()
        host.send(SipConstants.actionStopSip)
        assertEquals(listOf("REG_STATUS_CHANGED status=-1", "SIP_STATE_CHANGED started=false"), host.broadcasts)
        // The library is destroyed and its endpoint deleted.
        assertThrows(IllegalStateException::class.java) { Endpoint.instance().libGetState() }
        assertFalse(host.running)
    }

    @Test
    fun callIntentMakesTheCallAndOpensTheCallScreen() {
        val host = startedHost()
        host.call()
        // single both fetches the call and asserts that the intent made exactly one.
        val call = host.service.getCallList()!!.single()
        assertEquals("CALL_CREATED call_id=${call.id} caller_name=Alice", host.broadcasts.first { it.startsWith("CALL_CREATED") })
        assertEquals("200", call.contact!!.userName)
        // The foreground notification carries a full-screen intent, and the activity is also
        // started directly.
        assertNotNull(shadowOf(host.service).lastForegroundNotification.fullScreenIntent)
        assertEquals(CallActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        // Making the call also puts the audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.app.getSystemService(AudioManager::class.java).mode)
    }

    @Test
    fun incomingSipCallShowsTheCallAndRings() {
        val host = startedHost()
        // Turns on vibrate-when-ringing so the ring shows on the shadow vibrator.
        Settings.System.putInt(host.app.contentResolver, "vibrate_when_ringing", 1)
        // The fake endpoint delivers an INVITE from Bob, which SipAccount.onIncomingCall turns
        // into a call through SipContact.fromUri.
        Endpoint.instance().receiveInvite("sip:100@pbx.example.com", "\"Bob\" <sip:300@pbx.example.com>")
        host.settle()
        val call = host.service.getCall(0)!!
        assertEquals("CALL_CREATED call_id=${call.id} caller_name=Bob", host.broadcasts.first { it.startsWith("CALL_CREATED") })
        assertEquals("300", call.contact!!.userName)
        assertEquals(CallActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(host.app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun ringerRules() {
        val host = startedHost()
        val players = ArrayList<ShadowMediaPlayer>()
        // Registers the default ringtone with the shadow player, so a player created for it can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val audio = host.app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        // Applies a ringer mode and an optional vibrate setting, then restarts the ringer and
        // describes what ran. A started player gives ring, a repeating pattern gives vibrate and
        // any other vibration gives vibrate once. The parts are joined by +, and the result is
        // empty when neither ran.
        fun ring(mode: Int, vibrateWhenRinging: Int?): String {
            audio.ringerMode = mode
            vibrateWhenRinging?.let { Settings.System.putInt(host.app.contentResolver, "vibrate_when_ringing", it) }
            players.clear()
            // Stopped first, so each case starts from silence.
            host.service.stopRingtone()
            host.service.playRingtone()
            host.settle()
            val ringing = players.any { it.state == ShadowMediaPlayer.State.STARTED }
            val vibration = if (vibrator.repeat == 0) "vibrate" else "vibrate once"
            return listOfNotNull("ring".takeIf { ringing }, vibration.takeIf { vibrator.isVibrating }).joinToString("+")
        }
        host.call()
        // A device without the vibrate-when-ringing setting rings without vibrating.
        val oneCall = listOf(ring(AudioManager.RINGER_MODE_NORMAL, null), ring(AudioManager.RINGER_MODE_NORMAL, 1), ring(AudioManager.RINGER_MODE_NORMAL, 0),
                ring(AudioManager.RINGER_MODE_VIBRATE, 0), ring(AudioManager.RINGER_MODE_SILENT, 0))
        // Normal mode rings and vibrates only when the setting is 1; vibrate mode only vibrates;
        // silent mode does nothing.
        assertEquals(listOf("ring", "ring+vibrate", "ring", "vibrate", ""), oneCall)
        // A second call changes the rule: every mode, even silent, gives a single vibration and no
        // ring.
        host.call("Carol", "400")
        val twoCalls = listOf(ring(AudioManager.RINGER_MODE_NORMAL, 1), ring(AudioManager.RINGER_MODE_NORMAL, 0), ring(AudioManager.RINGER_MODE_SILENT, 0))
        assertEquals(listOf("vibrate once", "vibrate once", "vibrate once"), twoCalls)
    }

    @Test
    fun speakerIsToggledByIntentAndBinder() {
        val host = startedHost()
        host.broadcasts.clear()
        host.send(SipConstants.actionToggleSpeaker)
        // The intent turns the speaker on and the binder call turns it back off, each with its own
        // broadcast.
        assertTrue(host.service.isSpeakerOn())
        (host.service.onBind(null) as SipService.LocalBinder).getService().toggleSpeaker()
        host.settle()
        assertEquals(listOf("SPEAKER_CHANGED speaker_on=true", "SPEAKER_CHANGED speaker_on=false"), host.broadcasts)
    }

    @Test
    fun stopCheckStopsTheServiceInTheBackgroundWithNoActiveCall() {
        val host = startedHost()
        host.call()
        // The restart intent triggers the delayed stop check that the sleeps wait for.
        host.send(SipConstants.actionRestart) { putExtra(SipConstants.extraRestart, true) }
        Thread.sleep(5300)
        host.settle()
        assertTrue("a call is active", host.running)

        // A started activity keeps the app out of the background even with no call left.
        val screen = Robolectric.buildActivity(CallActivity::class.java).setup()
        // Hanging up disconnects the only call, so only the foreground screen keeps the service
        // running.
        host.service.getCall(0)!!.hangup(CallOpParam())
        host.settle()
        Thread.sleep(5300)
        host.settle()
        assertTrue("the app is in the foreground", host.running)

        // Once the screen stops, the app counts as in the background, so the next stop check ends
        // the service.
        screen.pause().stop()
        host.send(SipConstants.actionRestart) { putExtra(SipConstants.extraRestart, true) }
        Thread.sleep(5300)
        host.settle()
        assertFalse(host.running)
    }

    @Test
    fun networkChangeStartsReRegistersOrStopsInWifiOnlyMode() {
        val host = SipHost()
        host.preferences(AppPreferences.accountKey, accountJson)
        // There is no start intent: the first network callback alone starts pjsip from the stored
        // account.
        host.create().network(ConnectivityManager.TYPE_WIFI)
        assertEquals(listOf(0, 1), host.statuses)
        host.network(ConnectivityManager.TYPE_MOBILE)
        host.network(null)
        // Moving to mobile and then losing the network adds only one more status, a 1.
        assertEquals(listOf(0, 1, 1), host.statuses)

        host.preferences(AppPreferences.networkModeKey, "wifi")
        // In Wi-Fi-only mode, a mobile network stops pjsip.
        host.network(ConnectivityManager.TYPE_MOBILE)
        assertEquals("SIP_STATE_CHANGED started=false", host.broadcasts.last())
        // Back on Wi-Fi, pjsip starts again on a new endpoint.
        host.network(ConnectivityManager.TYPE_WIFI)
        // The -1 comes from the stop, then 0 and 1 as the account registers again.
        assertEquals(listOf(0, 1, 1, -1, 0, 1), host.statuses)
        host.network(ConnectivityManager.TYPE_MOBILE)
        // Started off Wi-Fi in Wi-Fi-only mode, the service stops without starting pjsip.
        host.broadcasts.clear()
        host.send(SipConstants.actionStartSip)
        // Nothing is broadcast, not even a start report, before the service stops.
        assertEquals(listOf<String>(), host.broadcasts)
        assertFalse(host.running)
    }

    @Test
    fun binderCallsReachTheCalls() {
        val host = startedHost()
        val service = (host.service.onBind(null) as SipService.LocalBinder).getService()
        host.call()
        val call = service.getCall(0)!!
        // The binder's service is the host's service, so calls made by intent are visible through
        // it.
        assertEquals(listOf(call), service.getCallList())
        assertNotNull(service.getAudDevManager())
        assertNotNull(service.getConnectionManager())
        // No call is talking until one is answered, so the id is -1 until then and the call's own
        // id after.
        assertEquals(-1, service.getActiveCallId())
        call.answer(CallOpParam())
        host.settle()
        assertEquals(call.id, service.getActiveCallId())

        service.endCall()
        // endCall leaves the foreground and showCallUi enters it again.
        assertTrue(shadowOf(service).isForegroundStopped)
        service.showCallUi(call)
        assertFalse(shadowOf(service).isForegroundStopped)
    }
}
