/*
 * Sets a TextView's text colour and saves its original colours in the view's tag on first use, so
 * that -1 can restore them.
 */
package util

import android.content.res.ColorStateList
import android.widget.TextView

object ViewUtils {

    /** -1 gives the view its default text colour back, any other colour is set. */
    fun setTextColor(view: TextView, color: Int) {
        if (view.tag == null) view.tag = view.textColors
        if (color == -1) view.setTextColor(view.tag as ColorStateList) else view.setTextColor(color)
    }
}
