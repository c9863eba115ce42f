/*
 * Reads, and never writes, values that another part of the app stores in one shared-preferences
 * file. Each getter reads fresh, and getInstance builds a new wrapper on every call.
 */
package se.weblink.unified

import android.content.Context
import app.sip.account.SipAccount
import model.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the app's main UI keeps in its shared preferences: the network mode, the SIP account and the
 * users, the last two as JSON.
 */
class AppPreferences private constructor(context: Context) {

    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    /** "wifi" means Wi-Fi only. */
    fun getNetworkMode(): String? = preferences.getString(networkModeKey, null)

    /**
     * Null when no account is stored; otherwise the stored text is parsed again as a JSON object
     * on each call.
     */
    fun getAccountData(): SipAccount? = preferences.getString(accountKey, null)?.let { SipAccount.fromJson(JSONObject(it)) }

    fun getUsers(): List<User> {
        // A missing list reads as empty; a single bad entry makes the whole read throw.
        val array = JSONArray(preferences.getString(usersKey, null) ?: "[]")
        return (0 until array.length()).map { User.fromJson(array.getJSONObject(it)) }
    }

    companion object {
        const val preferencesName = "FlutterSharedPreferences"
        const val networkModeKey = "flutter.network_mode"
        const val accountKey = "flutter.sip_account"
        const val usersKey = "flutter.users"

        fun getInstance(context: Context): AppPreferences = AppPreferences(context)
    }
}
