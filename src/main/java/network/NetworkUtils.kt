/*
 * Reports the active network as a plain string for NetworkChangeListener, using the deprecated
 * NetworkInfo API.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

/** "WIFI" on Wi-Fi, "MOBILE" on a mobile network, "OTHER" on any other, "" with none. */
@Suppress("DEPRECATION")
fun getNetworkType(context: Context): String {
    val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return when {
        // A network that exists but is not yet connected counts as none.
        info == null || !info.isConnected -> ""
        info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
        info.type == ConnectivityManager.TYPE_MOBILE -> "MOBILE"
        else -> "OTHER"
    }
}
