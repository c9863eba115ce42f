/*
 * Loads the account and users files named by system properties into the app's preferences, creates
 * the host, then runs the steps property one step at a time. Each step's first word picks the
 * action: an intent to the service, an invite, a network, preference, ringer or settings change,
 * or a click on the call screen. After every step it calls host.settle() and prints the service
 * state. Once a screen is open, it also prints that screen's call and user rows.
 */
package org.pjsip.pjsip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.sip.account.SipAccount as AccountData
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.Endpoint
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import se.weblink.teleman.R
import se.weblink.unified.AppPreferences

/**
 * The start, not a test: Robolectric plays Android and runs the app's own classes through the steps
 * given on the command line (see the README), printing what the app does, then saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val host = SipHost { println("  broadcast $it") }
    /**
     * Null until an open step; view steps before then throw, and rows and the screenshot are
     * skipped.
     */
    private var screen: ActivityController<CallActivity>? = null

    private fun view(id: Int) = screen!!.get().findViewById<View>(id)

    /**
     * Asks the adapter for every position, not only the rows laid out on screen.
     */
    private fun rows(list: Int) = (view(list) as ListView).let { listView -> (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView) } }

    @Test
    fun run() {
        val accountText = File(System.getProperty("account")).readText()
        host.preferences(AppPreferences.accountKey, accountText)
        host.preferences(AppPreferences.usersKey, File(System.getProperty("users")).readText())
        host.create()
        val audio = host.app.getSystemService(AudioManager::class.java)
        // Empty pieces are dropped: "open; ;tap 0;" runs open, then tap 0.
        for (step in System.getProperty("steps").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            // "call Ann Lee 200" gives command call and argument Ann Lee 200; a step with no space
            // gives an empty argument.
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "start" -> host.send(SipConstants.actionStartSip) {
                    // Only "start account" attaches the parsed account.
                    if (arg == "account") putExtra(SipConstants.extraAccount, AccountData.fromJson(JSONObject(accountText)))
                }
                "stop" -> host.send(SipConstants.actionStopSip)
                "status" -> host.send(SipConstants.actionRegStatus)
                "speaker" -> host.send(SipConstants.actionToggleSpeaker)
                "restart" -> host.send(SipConstants.actionRestart) { putExtra(SipConstants.extraRestart, true) }
                "call" -> host.send(SipConstants.actionCall) {
                    // Ann Lee 200 gives name Ann Lee and number 200; a lone 200 gives 200 for
                    // both.
                    putExtra(SipConstants.extraCallerName, arg.substringBeforeLast(' '))
                    putExtra(SipConstants.extraCallerNumber, arg.substringAfterLast(' '))
                }
                "invite" -> Endpoint.instance().receiveInvite(AccountData.fromJson(JSONObject(accountText)).buildAccountConfig().idUri, arg)
                "network" -> host.network(mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "mobile" to ConnectivityManager.TYPE_MOBILE)[arg])
                "wifi-only" -> host.preferences(AppPreferences.networkModeKey, if (arg == "on") "wifi" else "any")
                "ringer" -> audio.ringerMode = listOf("silent", "vibrate", "normal").indexOf(arg)
                "vibrate-when-ringing" -> Settings.System.putInt(host.app.contentResolver, "vibrate_when_ringing", arg.toInt())
                "open" -> screen = Robolectric.buildActivity(CallActivity::class.java).setup()
                "tap" -> (view(R.id.call_list) as ListView).performItemClick(null, arg.toInt(), 0)
                "answer" -> view(R.id.answer_button).performClick()
                "hangup" -> view(R.id.hangup_button).performClick()
                "direct", "attended", "wait" -> rows(R.id.user_list)[arg.toInt()].findViewById<View>(mapOf("direct" to R.id.user_item_direct_button,
                        "attended" to R.id.user_item_attended_button, "wait" to R.id.user_item_wait_button)[step.substringBefore(' ')]!!).performClick()
                "pause" -> {
                    // The argument is in seconds: pause 2 sleeps 2000 ms, then passes 2000 to
                    // settle.
                    Thread.sleep(arg.toLong() * 1000)
                    host.settle(arg.toLong() * 1000)
                }
                else -> println("  unknown step")
            }
            host.settle()
            println("  service ${if (host.running) "running" else "stopped"}")
            if (screen == null) continue
            rows(R.id.call_list).forEachIndexed { i, row ->
                val call = host.service.getCall(i)
                println("  call row $i: ${row.findViewById<TextView>(R.id.callItemTitle).text} ${call?.state}${if (call?.isSelected == true) " selected" else ""}")
            }
            rows(R.id.user_list).forEachIndexed { i, row ->
                val shown = listOfNotNull("Direct, Attended".takeIf { row.findViewById<View>(R.id.user_item_buttons_layout).visibility == View.VISIBLE },
                        "wait card with Wait".takeIf { row.findViewById<View>(R.id.user_item_wait_card_view).visibility == View.VISIBLE })
                println("  user row $i: ${row.findViewById<TextView>(R.id.user_item_name_text_view).text}, shows: ${shown.joinToString("; ").ifEmpty { "no buttons" }}")
            }
        }
        // The default file is target/call-screen.png; nothing is saved if no screen was opened.
        screen?.let { saveScreenshot(it.get().window.decorView, File(System.getProperty("screenshot", "target/call-screen.png"))) }
    }

    private fun saveScreenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot of the call screen: $file")
    }
}
