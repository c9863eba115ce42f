package network

import android.content.Context
import android.net.ConnectivityManager

/** "WIFI" on Wi-Fi, the name of any other connected network ("MOBILE", ...), "" with none. */
@Suppress("DEPRECATION")
fun getNetworkType(context: Context): String {
    val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return if (info != null && info.isConnected) info.typeName else ""
}
