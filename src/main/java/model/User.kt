/*
 * Holds one transfer target as read from a JSON object. The companion's strings name the states a
 * user's call can report.
 */
package model

import org.json.JSONObject

/**
 * A user that a call can be transferred to, with the state of the user's own call.
 */
class User(
    val id: String,
    val firstName: String,
    val lastName: String,
    val number: String,
    val avatar: String,
    val status: String,
    val canTransfer: Boolean
) {
    companion object {
        const val incomingState = "incoming"
        const val callingState = "calling"
        const val earlyState = "early"
        const val connectingState = "connecting"
        const val confirmedState = "confirmed"
        const val heldState = "held"

        /**
         * get followed by toString accepts numbers and strings alike, so an id of 7 becomes "7"
         * and a JSON null becomes the text null. can_transfer must parse as a boolean.
         */
        fun fromJson(json: JSONObject): User {
            // Throws if a key is missing.
            return User(
                json.get("id").toString(),
                json.get("first_name").toString(),
                json.get("last_name").toString(),
                json.get("number").toString(),
                json.get("avatar").toString(),
                json.get("status").toString(),
                json.getBoolean("can_transfer")
            )
        }
    }
}
