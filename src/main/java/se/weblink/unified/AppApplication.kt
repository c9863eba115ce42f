/*
 * Tracks whether any of the app's activities is started, so code without an activity can ask
 * isInBackground. The counter rises on each start and falls on each stop. With two visible
 * activities it holds 2, and the app counts as in the background only once both have stopped.
 */
package se.weblink.unified

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app counts its started activities: with none it is in the background.
 */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startedActivities = 0
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        /**
         * Volatile, so a read from another thread sees the latest count written by the lifecycle
         * callbacks.
         */
        @Volatile
        private var startedActivities = 0

        fun isInBackground(): Boolean = startedActivities == 0
    }
}
