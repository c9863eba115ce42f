/*
 * Robolectric tests of the call screen. open() stores three users, starts SIP with the shared
 * account, injects an INVITE from Bob and builds CallActivity, settling the host around it. Call
 * rows are reduced to strings of title, colour name, icon name and selection, so each assertion
 * compares whole lists. Every click is followed by host.settle() before rows are read.
 */
package org.pjsip.pjsip.call.view

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.sip.account.SipAccount as AccountData
import app.sip.account.SipCall
import app.sip.account.SipContact
import io.flutter.util.PathUtils
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsip.SipConstants
import org.pjsip.pjsip.SipHost
import org.pjsip.pjsip.accountJson
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.pjsip_inv_state
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pjsip.call.view.CallsAdapter
import se.weblink.teleman.R
import se.weblink.unified.AppPreferences

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * Order matters: row 0 is Carol, the only user with can_transfer true, and her number 400
     * becomes the consult call's title. Dahl has no first name or avatar, and Ivy's avatar file is
     * made unreadable below.
     */
    private val usersJson = """[
        {"id":"7","first_name":"Carol","last_name":"Berg","number":"400","avatar":"7","status":"confirmed","can_transfer":true},
        {"id":"8","first_name":"","last_name":"Dahl","number":"500","avatar":"","status":"idle","can_transfer":false},
        {"id":"9","first_name":"Ivy","last_name":"Lund","number":"600","avatar":"9","status":"idle","can_transfer":false}]"""
    private val host = SipHost()
    private lateinit var screen: CallActivity

    private fun open() {
        host.preferences(AppPreferences.usersKey, usersJson)
        host.create().send(SipConstants.actionStartSip) { putExtra(SipConstants.extraAccount, AccountData.fromJson(JSONObject(accountJson))) }
        // receiveInvite returns silently unless an account created by the start step has this
        // idUri. It only posts onIncomingCall, so settling first lets the call exist when the
        // screen is built.
        Endpoint.instance().receiveInvite("sip:100@pbx.example.com", "\"Bob\" <sip:300@pbx.example.com>")
        host.settle()
        screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        host.settle()
    }

    private fun row(list: Int, position: Int, convertView: View? = null): View =
            screen.findViewById<ListView>(list).let { it.adapter.getView(position, convertView, it) }

    private fun describe(row: View): String {
        // Keys are the resolved ARGB values, so a card colour maps back to a name; an unlisted
        // colour prints null.
        val colours = mapOf(R.color.call_early to "early", R.color.call_active to "active", R.color.call_transfer to "transfer", R.color.call_paused to "paused")
                .mapKeys { ContextCompat.getColor(screen, it.key) }
        // This is the resource the icon was loaded from; cutting the prefix and suffix turns
        // ic_call_received_white_24dp into call_received.
        val icon = shadowOf(row.findViewById<ImageView>(R.id.call_list_item_icon).drawable).createdFromResId
        return row.findViewById<TextView>(R.id.callItemTitle).text.toString() + " " +
                colours[row.findViewById<CardView>(R.id.call_list_item_cardView).cardBackgroundColor.defaultColor] + " " +
                screen.resources.getResourceEntryName(icon).removePrefix("ic_").removeSuffix("_white_24dp") +
                if (row.findViewById<View>(R.id.call_list_item_selected).visibility == View.VISIBLE) " selected" else ""
    }

    private fun calls() = (0 until screen.findViewById<ListView>(R.id.call_list).adapter.count).map { describe(row(R.id.call_list, it)) }

    private fun click(id: Int) {
        screen.findViewById<Button>(id).performClick()
        host.settle()
    }

    private fun selectAndAnswer() {
        // Selects row 0 with no row view, then answers it.
        screen.findViewById<ListView>(R.id.call_list).performItemClick(null, 0, 0)
        click(R.id.answer_button)
    }

    @Test
    fun callListShowsTheCallAndAnswersAndHangsItUp() {
        open()
        // Volume keys adjust the voice call stream while the screen is up.
        assertEquals(AudioManager.STREAM_VOICE_CALL, screen.volumeControlStream)
        assertEquals(listOf("Bob early call_received"), calls())
        selectAndAnswer()
        assertEquals(listOf("Bob active mic_none selected"), calls())
        click(R.id.hangup_button)
        assertEquals(listOf<String>(), calls())
    }

    @Test
    fun callRowTitleAndColourRules() {
        open()
        // The test calls share the incoming call's account.
        val account = host.service.getCall(0)!!.account
        fun call(contact: SipContact?, state: pjsip_inv_state, talking: Boolean = false, transferring: Boolean = false, onHold: Boolean = false) =
                SipCall(account).also {
                    it.contact = contact
                    it.state = state
                    it.isTalking = talking
                    it.isTransferring = transferring
                    it.isOnHold = onHold
                }
        val confirmed = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
        // A separate adapter is fed directly, so the screen's own list is untouched.
        val adapter = CallsAdapter(screen)
        adapter.updateCalls(listOf(
                call(null, pjsip_inv_state.PJSIP_INV_STATE_CALLING),
                call(SipContact("eve", "EVE"), confirmed, talking = true, transferring = true),
                call(SipContact("401", ""), confirmed, transferring = true, onHold = true),
                call(SipContact("402", "Finn"), confirmed, onHold = true),
                call(SipContact("403", "Gus"), confirmed),
                call(SipContact("404", "Hal"), pjsip_inv_state.PJSIP_INV_STATE_EARLY)))
        host.settle()
        // The expected list pins the rules. No contact gives the title Unknown, and CALLING is
        // early with call_made. Talking wins over transferring, and transferring wins over hold.
        // EARLY gets the paused colour.
        assertEquals(listOf("Unknown early call_made", "eve active mic_none", "401 transfer phone_forwarded", "Finn paused pause",
                "Gus active local_phone", "Hal paused local_phone"), (0 until adapter.count).map { describe(adapter.getView(it, null, null)) })
    }

    @Test
    fun userRowsShowStatusButtonsAndAvatarOrInitial() {
        val avatar = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // Carol's avatar value 7 names this file; a 400x300 image lets the row's downsampling be
        // checked.
        File(PathUtils.getDataDirectory(host.app), "unified-app-file-user-avatar-7.png").outputStream().use { avatar.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Ivy's file exists but holds text, not a PNG.
        File(PathUtils.getDataDirectory(host.app), "unified-app-file-user-avatar-9.png").writeText("partly written")
        open()
        // Reads as name|initial, then the hex text colour, the visible views without their
        // user_item_ prefix, and the shown bitmap's size.
        fun describe(row: View) = listOf(R.id.user_item_name_text_view, R.id.user_item_text_avatar).joinToString("|") { row.findViewById<TextView>(it).text } +
                " colour=" + Integer.toHexString(row.findViewById<TextView>(R.id.user_item_name_text_view).currentTextColor) +
                listOf(R.id.user_item_avatar, R.id.user_item_buttons_layout, R.id.user_item_wait_card_view).joinToString("") {
                    if (row.findViewById<View>(it).visibility == View.VISIBLE) " " + screen.resources.getResourceEntryName(it).removePrefix("user_item_") else "" } +
                row.findViewById<ImageView>(R.id.user_item_avatar).takeIf { it.visibility == View.VISIBLE }
                        ?.let { (it.drawable as BitmapDrawable).bitmap.run { " ${width}x$height" } }.orEmpty()
        val carol = row(R.id.user_list, 0)
        // 400x300 is halved while both sides stay at or above the _30sdp request: 1/8 on this screen.
        assertEquals("Carol Berg| colour=ff2e7d32 avatar buttons_layout wait_card_view 50x37", describe(carol))
        // Carol's recycled row takes the second user's default colour, initial and visibilities.
        val plain = describe(row(R.id.user_list, 1))
        // The expected colour is taken from a freshly built row 1, so the reused row must match it
        // whatever it is; Dahl's row has a leading space and an empty initial.
        assertEquals(" Dahl| colour=${plain.substringAfter("colour=")}", describe(row(R.id.user_list, 1, carol)))
        // Like Dahl, Ivy shows no avatar, buttons or wait card.
        assertEquals("an avatar file that is no image shows the initial", "Ivy Lund|I colour=${plain.substringAfter("colour=")}", describe(row(R.id.user_list, 2)))
    }

    private fun userButton(id: Int) {
        // Always Carol's row, the only user here whose transfer buttons show.
        row(R.id.user_list, 0).findViewById<Button>(id).performClick()
        host.settle()
    }

    @Test
    fun userRowButtonsTransferOrHoldTheSelectedCall() {
        open()
        selectAndAnswer()
        // Wait holds the selected call, which stays selected.
        userButton(R.id.user_item_wait_button)
        assertEquals(listOf("Bob paused pause selected"), calls())

        userButton(R.id.user_item_attended_button)
        // Bob shows the transfer state while a consult call to Carol's 400 rings; makeCall
        // confirms only after 1000 ms, so it is still early.
        assertEquals(listOf("Bob transfer phone_forwarded selected", "400 early call_made"), calls())
        // The consult call ends unanswered: Bob stays on hold.
        screen.findViewById<ListView>(R.id.call_list).performItemClick(null, 1, 1)
        click(R.id.hangup_button)
        assertEquals(listOf("Bob paused pause"), calls())

        selectAndAnswer()
        userButton(R.id.user_item_attended_button)
        // Waits out makeCall's 1000 ms delayed answer of the new consult call, so the transfer can
        // finish.
        host.settle(1000)
        assertEquals("answered: both calls end in the transfer", listOf<String>(), calls())

        // A second caller with a bare URI and no display name.
        Endpoint.instance().receiveInvite("sip:100@pbx.example.com", "sip:301@pbx.example.com")
        host.settle()
        selectAndAnswer()
        userButton(R.id.user_item_direct_button)
        // A direct transfer ends the call; xfer disconnects it at once.
        assertEquals(listOf<String>(), calls())
    }
}
