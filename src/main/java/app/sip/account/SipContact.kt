/*
 * Builds a call's far end from a SIP name-address: the display name comes from before the <, and
 * the user from before the @. Text without sip: or sips: gives userName Unknown and an empty
 * display name.
 */
package app.sip.account

/**
 * The far end of a call: its SIP user and the name that it gives.
 */
class SipContact(val userName: String, val displayName: String) {

	companion object {
		const val defaultName = "Unknown"

		/** Reads "Name" <sip:user@host>, Name <sip:user@host> and sip:user@host. */
		fun fromUri(uri: String): SipContact {
			val match = Regex("""^\s*"?([^"<]*?)"?\s*<?sips?:([^@;>]*)""").find(uri) ?: return SipContact(defaultName, "")
			return SipContact(match.groupValues[2], match.groupValues[1])
		}
	}
}
