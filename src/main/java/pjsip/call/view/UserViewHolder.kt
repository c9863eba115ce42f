/*
 * Holds the views of one user row, looked up once by UsersAdapter when the row is inflated and
 * kept in the row's tag for reuse.
 */
package pjsip.call.view

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView

internal class UserViewHolder {
    lateinit var title: TextView
    lateinit var avatar: ImageView
    lateinit var directButton: Button
    lateinit var attendedButton: Button
    lateinit var buttonsLayout: LinearLayout
    lateinit var waitButton: Button
    lateinit var waitCardView: CardView
    lateinit var avatarTextView: TextView
}
