/*
 * Shows one row per user with direct transfer, attended transfer and wait actions, coloring the
 * name by the user's call status and showing an avatar image or an initial. The backing list is
 * the one passed to the constructor, and updateUsers clears and refills it on the main thread
 * before notifying. getView reuses the UserViewHolder from the row tag, rebinds every field and
 * rewires the three buttons so clicks reach UserActionListener. Avatars are read from PNG files in
 * the app data directory and decoded at a reduced sample size.
 */
package pjsip.call.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import io.flutter.util.PathUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import listener.UserActionListener
import model.User
import se.weblink.teleman.R
import util.ViewUtils

/**
 * users is kept by reference, not copied, so updateUsers changes the very list the caller passed
 * in.
 */
class UsersAdapter(
    private val context: Context,
    private val users: MutableList<User>,
    private val listener: UserActionListener
) : BaseAdapter() {

    private val tag = "PjsipAndroid ${this::class.java.simpleName}"

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): User {
        return users[position]
    }

    override fun getCount(): Int {
        return users.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: UserViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.user_list_item, parent, false)

            holder = UserViewHolder()
            holder.title = view.findViewById(R.id.user_item_name_text_view) as TextView
            holder.avatar = view.findViewById(R.id.user_item_avatar) as ImageView
            holder.directButton = view.findViewById(R.id.user_item_direct_button) as Button
            holder.attendedButton = view.findViewById(R.id.user_item_attended_button) as Button
            holder.buttonsLayout = view.findViewById(R.id.user_item_buttons_layout) as LinearLayout
            holder.waitButton = view.findViewById(R.id.user_item_wait_button) as Button
            holder.waitCardView = view.findViewById(R.id.user_item_wait_card_view) as CardView
            holder.avatarTextView = view.findViewById(R.id.user_item_text_avatar) as TextView

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as UserViewHolder
        }

        val user = getItem(position)

        // The names are joined with one space, so an empty last name leaves a trailing space.
        holder.title.text = "${user.firstName} ${user.lastName}"
        // Set both ways so a recycled row does not keep the buttons of a user who could transfer.
        holder.buttonsLayout.visibility = if (user.canTransfer) View.VISIBLE else View.GONE

        // Stays -1 for any status outside the two groups below and is passed to
        // ViewUtils.setTextColor as is.
        var color = -1
        // Both listed groups show the wait card, incoming and calling with the early color and the
        // rest with the active color; any other status hides it.
        when (user.status) {
            User.incomingState, User.callingState -> {
                color = ContextCompat.getColor(context, R.color.call_early)
                holder.waitCardView.visibility = View.VISIBLE
            }
            User.confirmedState, User.connectingState, User.earlyState, User.heldState -> {
                color = ContextCompat.getColor(context, R.color.call_active)
                holder.waitCardView.visibility = View.VISIBLE
            }
            else -> {
                holder.waitCardView.visibility = View.GONE
            }
        }
        ViewUtils.setTextColor(holder.title, color)

        // Listeners are rebound on every bind so that a recycled row's buttons act on this row's
        // user, not the one it showed before.
        holder.directButton.setOnClickListener { directUser(user) }
        holder.attendedButton.setOnClickListener { attendUser(user) }
        holder.waitButton.setOnClickListener { waitUser(user) }

        // The initial is the first name's first character; an empty first name gives an empty initial.
        val avatarText = user.firstName.take(1)
        bindAvatar(holder, user.avatar, avatarText)

        return view
    }

    /**
     * This also empties and refills the caller's list; elements are read when the main-thread
     * block runs.
     */
    fun updateUsers(list: List<User>) {
        // The list is replaced on the main thread
        GlobalScope.launch(Dispatchers.Main) {
            users.clear()
            users.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Shows the cached avatar file when the id is non-empty and the file exists and decodes,
     * otherwise the initial. Both paths set both visibilities because of recycling.
     */
    private fun bindAvatar(holder: UserViewHolder, avatar: String, avatarText: String) {
        var avatarFound = false
        if (avatar.isNotEmpty()) {
            val dir = File(PathUtils.getDataDirectory(context))
            // The file name is built from the avatar id, so each id maps to one cached PNG.
            val file = File(dir.absolutePath, "unified-app-file-user-avatar-$avatar.png")

            if (file.exists()) {
                Log.i(tag, "loadAvatar FOUND")
                val size = context.resources.getDimension(R.dimen._30sdp).toInt()
                val bitmap = decodeSampledBitmap(file, size, size)
                // A file that does not decode as an image shows the initial.
                avatarFound = bitmap != null
                holder.avatar.setImageBitmap(bitmap)
                holder.avatar.visibility = View.VISIBLE
                holder.avatarTextView.visibility = View.GONE
            }
        }

        // Reached with an empty id, a missing file or an undecodable one.
        if (!avatarFound) {
            holder.avatar.visibility = View.GONE
            holder.avatarTextView.visibility = View.VISIBLE
            holder.avatarTextView.text = avatarText
        }
    }

    /**
     * The direct and attended transfer actions pass the user's number, while the wait action
     * passes the user's id.
     */
    private fun directUser(user: User) {
        listener.onDirectTransfer(user.number)
    }

    private fun attendUser(user: User) {
        listener.onAttendedTransfer(user.number)
    }

    private fun waitUser(user: User) {
        listener.onWait(user.id)
    }

    /**
     * The first pass reads only the image size, and the second decodes pixels at a sample size
     * chosen from it, so a large file is not loaded at full size.
     */
    private fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(file.absolutePath, options)

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // An image no larger than the request on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // For a 400x400 image with 90x90 requested, both halves are 200, and the loop doubles
            // 1 to 2 (200≥90) and to 4 (100≥90), then stops at 50, giving 4 and a 100x100 bitmap.
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        // Always a power of two, at least 1.
        return inSampleSize
    }
}
