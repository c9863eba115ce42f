/*
 * Holds one SIP account's settings and turns them into a pjsua2 AccountConfig for registering and
 * calling through a PBX. Values come from fromJson, the setters or a Parcel, and
 * buildAccountConfig reads them all at once, so setters must run before building. The Parcel
 * constructor and writeToParcel form a pair whose field order must stay the same.
 */
package app.sip.account

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.json.JSONObject
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_ipv6_use
import org.pjsip.pjsua2.pjsua_stun_use

class SipAccount : Parcelable {
	private var accountConfig: AccountConfig? = null
	private val authScheme = "digest"
	private val plainScheme = "plain"
	private var pbxAccountId = ""
	private var hostname = ""
	private var username = ""
	private var password = ""
	private var srtp = ""
	/**
	 * 5060 is the standard SIP port, used when nothing sets another.
	 */
	private var port: Long = 5060
	private var ipv6Enabled = false
	private var transport = ""
	/**
	 * -1 is kept until setTransportId is called and is passed as-is into the config's
	 * sipConfig.transportId.
	 */
	private var transportId = -1

	constructor()

	/**
	 * Reads fields in exactly the order writeToParcel writes them; ipv6Enabled and transportId are
	 * not in the parcel, so they come back as false and -1.
	 */
	private constructor(parcel: Parcel) : this() {
		this.pbxAccountId = parcel.readString() ?: ""
		this.hostname = parcel.readString() ?: ""
		this.username = parcel.readString() ?: ""
		this.password = parcel.readString() ?: ""
		this.srtp = parcel.readString() ?: ""
		this.transport = parcel.readString() ?: ""
		this.port = parcel.readLong()
	}

	fun buildAccountConfig(): AccountConfig {
		if (accountConfig != null)
			return accountConfig as AccountConfig

		val builder = AccountConfig()
		// With username "u", hostname "h", port 5060 and transport "tcp" this gives id "sip:u@h",
		// registrar "sip:u@h;transport=tcp" and proxy "sip:h:5060;transport=tcp".
		val termUri = "sip:" + username + "@" + hostname
		val regUri = "$termUri;transport=$transport"
		val proxyUri = "sip:$hostname:$port;transport=$transport"

		builder.idUri = termUri
		var srtpUse: pjmedia_srtp_use

		// "yes" makes SRTP mandatory, "prefer" optional, anything else disables it
		if (srtp.lowercase(Locale.ENGLISH) == "yes")
				srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY
			else if (srtp.lowercase(Locale.ENGLISH) == "prefer")
				srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL
			else
				srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED
		builder.mediaConfig.setSrtpUse(srtpUse)

		builder.regConfig.registrarUri = regUri
		// The registration expires after 10 seconds and must be renewed at that rate.
		builder.regConfig.timeoutSec = 10

		val authCreds = builder.sipConfig.authCreds
		// Clearing first leaves exactly one credential, even if the default config already held
		// some.
		authCreds.clear()
		// The "*" realm lets this username and password answer a challenge from any realm.
		authCreds.add(AuthCredInfo("Digest", "*", username, 0, password))

		val proxies = builder.sipConfig.proxies
		proxies.clear()
		proxies.add(proxyUri)

		builder.natConfig.iceEnabled = false
		builder.natConfig.mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
		builder.natConfig.sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
		builder.mediaConfig.ipv6Use = if (ipv6Enabled) pjsua_ipv6_use.PJSUA_IPV6_ENABLED else pjsua_ipv6_use.PJSUA_IPV6_DISABLED
		builder.sipConfig.transportId = transportId
		builder.ipChangeConfig.hangupCalls = false
		// The flags are bit values, so OR combines them: after an IP change, live calls are
		// re-invited with fresh media and an updated Contact instead of being hung up.
		builder.ipChangeConfig.reinviteFlags = pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA.swigValue().toLong() or
					pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue().toLong()
		return builder
	}
	fun getPbxAccountId(): String { return pbxAccountId }
	fun getHostname(): String { return hostname }
	fun getPort(): Long { return port }
	override fun describeContents(): Int { return 0 }
	fun getTransport(): String { return transport }
	fun getTransportLowerCase(): String { return transport.lowercase(Locale.ENGLISH) }
	fun getUsername(): String { return username }
	fun setPbxAccountId(pbxAccountId: String) { this.pbxAccountId = pbxAccountId }
	fun setHostname(hostname: String) { this.hostname = hostname }
	fun setIpv6Enabled(ipv6Enabled: Boolean) {
		this.ipv6Enabled = ipv6Enabled
		accountConfig?.mediaConfig?.ipv6Use = if (ipv6Enabled) pjsua_ipv6_use.PJSUA_IPV6_ENABLED else pjsua_ipv6_use.PJSUA_IPV6_DISABLED
	}
	fun setPassword(password: String) { this.password = password }
	fun setPort(port: Long) { this.port = port }
	fun setSrtp(srtp: String) { this.srtp = srtp }
	fun setTransportId(transportId: Int) {
		this.transportId = transportId
		accountConfig?.sipConfig?.transportId = transportId
	}
	fun setTransport(transport: String) { this.transport = transport }
	fun setUsername(username: String) { this.username = username }

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(this.pbxAccountId)
		parcel.writeString(this.hostname)
		parcel.writeString(this.username)
		parcel.writeString(this.password)
		parcel.writeString(this.srtp)
		parcel.writeString(this.transport)
		parcel.writeLong(this.port)
	}

	public companion object CREATOR : Parcelable.Creator<SipAccount> {
		override fun createFromParcel(parcel: Parcel): SipAccount {
			return SipAccount(parcel )
		}

		override fun newArray(size: Int)= arrayOfNulls<SipAccount>(size)

		/**
		 * json.get throws JSONException for a missing key, and a JSON null value becomes the text
		 * "null".
		 */
		fun fromJson(json : JSONObject): SipAccount {
			val sipAccount = SipAccount()

			sipAccount.setPbxAccountId(json.get("pbx_account_id").toString())
			sipAccount.setHostname(json.get("hostname").toString())
			// The port may be a JSON number or a string; toLong throws NumberFormatException if
			// the text is not an integer.
			sipAccount.setPort(json.get("port").toString().toLong( ))
			sipAccount.setUsername(json.get("username").toString( ))
			sipAccount.setPassword(json.get("password").toString( ))
			sipAccount.setSrtp(json.get("srtp").toString( ))
			sipAccount.setTransport(json.get("transport").toString( ))

			return sipAccount
		}
	}
}
