/*
 * Shows one card per SIP call in a list widget, coloring each card and picking its icon from the
 * call's invite state and, for a confirmed call, from its talking, transfer and hold flags.
 * updateCalls replaces the whole backing list on the main thread and then notifies the widget,
 * which calls back into getCount, getItem and getView. getView inflates a row only when no
 * recycled view is given, and otherwise reuses the CallViewHolder kept in the view's tag. Because
 * rows are reused, every bind sets the title, color, icon and selection mark again.
 */
package pjsip.call.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.sip.account.SipCall
import app.sip.account.SipContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsua2.pjsip_inv_state
import se.weblink.teleman.R

class CallsAdapter(
    private val context: Context
) : BaseAdapter() {

    private val tag = "PjsipAndroid ${this::class.java.simpleName}"

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Starts empty, so no rows show until the first updateCalls; it holds the call references
     * copied from each update, not the caller's list itself.
     */
    private val calls = ArrayList<SipCall>()

    override fun getItem(position: Int): SipCall {
        return calls[position]
    }

    /**
     * Clearing and refilling in one main-thread block before notifying means the widget never sees
     * a half-filled list; the caller's elements are read when the block runs, not when updateCalls
     * is called.
     */
    fun updateCalls(list: List<SipCall>) {
        // The list is replaced on the main thread
        GlobalScope.launch(Dispatchers.Main) {
            calls.clear()
            calls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return calls.size
    }

    /**
     * The id is only the row position, so it names a slot, not a particular call across updates.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: CallViewHolder
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder so later binds skip findViewById.
        if (convertView == null) {

            // Passing the parent with attachToRoot false gives the row its layout params while
            // leaving attachment to the list widget.
            view = inflater.inflate(R.layout.call_list_item, parent, false)
            holder = CallViewHolder()
            holder.title = view.findViewById(R.id.callItemTitle) as TextView
            holder.cardView = view.findViewById(R.id.call_list_item_cardView) as CardView
            holder.icon = view.findViewById(R.id.call_list_item_icon) as ImageView
            holder.selected = view.findViewById(R.id.call_list_item_selected) as ImageView

            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CallViewHolder
        }

        val call = getItem(position)
        Log.i(tag, "getView SIPCALL: \n ID: ${call.id} \n STATE: ${call.state}")

        // A missing contact or missing name falls back to SipContact.defaultName.
        val userName: String = call.contact?.userName ?: SipContact.defaultName
        val displayName: String = call.contact?.displayName ?: SipContact.defaultName

        // Display "Front desk" with user "1001" shows "Front desk", while display "DESK" with user
        // "desk" matches ignoring case and shows "desk".
        holder.title.text = if (displayName.isNotEmpty() && !displayName.equals(userName, true)) displayName else userName

        // Every branch sets both the card color and the icon, so a recycled row never keeps the
        // look of its previous call.
        when (call.state) {
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_received_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_made_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                // Checks run in order, so a call both talking and on hold shows the talking icon;
                // with no flag set it gets the plain phone icon and active color.
                val color: Int = when {
                    call.isTalking -> {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mic_none_white_24dp))
                        ContextCompat.getColor(context, R.color.call_active)
                    }
                    call.isTransferring -> {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone_forwarded_white_24dp))
                        ContextCompat.getColor(context, R.color.call_transfer)
                    }
                    call.isOnHold -> {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp))
                        ContextCompat.getColor(context, R.color.call_paused)
                    }
                    else -> {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
                        ContextCompat.getColor(context, R.color.call_active)
                    }
                }
                holder.cardView.setCardBackgroundColor(color)
            }
            else -> {
                // Any other invite state, such as early, connecting or disconnected, shows the
                // paused color.
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_paused))
                holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
            }
        }

        // Set both ways because a recycled row may still show another call's mark.
        holder.selected.visibility = if (call.isSelected) View.VISIBLE else View.GONE

        return view
    }

    /**
     * Per-row view cache stored in the row's tag; getView sets every field right after
     * construction.
     */
    private class CallViewHolder {
        lateinit var title: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView
        lateinit var selected: ImageView
    }
}
