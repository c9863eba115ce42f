// Stand-in for the Flutter embedding's io.flutter.util.PathUtils, which no registry serves here: the
// app's own private data folder, where the app's main UI keeps its files.
package io.flutter.util

import android.content.Context

object PathUtils {
    /**
     * Returns the data folder itself; Flutter's version gives its app_flutter subfolder.
     */
    @JvmStatic
    fun getDataDirectory(context: Context): String = context.dataDir.path
}
