/*
 * Checks app.sip.account.SipAccount. Account data read from JSON must survive a Parcel round trip
 * and build the pjsua2 config that the JSON implies. Its srtp setting must map to pjsua2's SRTP
 * use.
 */
package app.sip.account

import android.os.Parcel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.accountJson
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjsua_ipv6_use
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SipAccountTest {

    @Test
    fun accountFromJsonSurvivesTheParcelAndBuildsItsConfig() {
        val parcel = Parcel.obtain()
        SipAccount.fromJson(JSONObject(accountJson)).writeToParcel(parcel, 0)
        // Rewinds, so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0)
        val account = SipAccount.CREATOR.createFromParcel(parcel)
        // Set after the round trip, so these two values test the setters, not values carried in
        // the parcel.
        account.setTransportId(3)
        account.setIpv6Enabled(true)

        val config = account.buildAccountConfig()
        assertEquals("sip:100@pbx.example.com", config.idUri)
        assertEquals("sip:100@pbx.example.com;transport=tcp", config.regConfig.registrarUri)
        assertEquals(listOf("sip:pbx.example.com:5060;transport=tcp"), config.sipConfig.proxies)
        assertEquals("100:secret", config.sipConfig.authCreds.joinToString { "${it.username}:${it.data}" })
        assertEquals(3, config.sipConfig.transportId)
        assertEquals(pjsua_ipv6_use.PJSUA_IPV6_ENABLED, config.mediaConfig.ipv6Use)
        // The JSON's srtp value "no" gives SRTP disabled.
        assertEquals(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED, config.mediaConfig.getSrtpUse())
    }

    @Test
    fun srtpSettingMakesItMandatoryOrOptional() {
        val account = SipAccount()
        val uses = listOf("YES", "prefer").map {
            account.setSrtp(it)
            // The same account is reused, so each value read reflects only the latest setSrtp.
            account.buildAccountConfig().mediaConfig.getSrtpUse()
        }
        assertEquals(listOf(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY, pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL), uses)
    }
}
