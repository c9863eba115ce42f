/*
 * A test harness that drives a real SipService through Robolectric's service controller in the
 * system's place. Tests feed it intents with send, network changes with network and stored values
 * with preferences. Each of these ends in settle, so the service's queued work is done before the
 * test asserts. running drops to false once the service has been destroyed.
 */
package org.pjsip.pjsip

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import se.weblink.unified.AppPreferences

/**
 * The account shared by the tests. Its srtp is no and its transport is tcp, which SipAccountTest's
 * assertions rely on.
 */
const val accountJson = """{"pbx_account_id":"1","hostname":"pbx.example.com","port":"5060","username":"100","password":"secret","srtp":"no","transport":"tcp"}"""

/**
 * Plays Android's part for SipService under Robolectric: creates it, hands it intents and binds,
 * runs its worker and the main looper until both are quiet, and destroys it once it stops itself.
 * Every broadcast of ServiceCallback is kept in broadcasts, and handed to onBroadcast.
 */
class SipHost(private val onBroadcast: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(SipService::class.java)
    val service: SipService = controller.get()
    val broadcasts = ArrayList<String>()
    // False before create and after destroy, so settle stops posting to a worker that has shut
    // down.
    var running = false
        private set
    private var worker: Thread? = null

    init {
        val filter = IntentFilter()
        ServiceCallback.actions.forEach { filter.addAction(it) }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras!!
                // Formats a report such as CALL_CREATED call_id=3 caller_name=Alice: the action's
                // last dot-separated part, then the extras in sorted key order, so the text is
                // stable.
                val text = intent.action!!.substringAfterLast('.') + extras.keySet().sorted().joinToString("") { " $it=${extras.get(it)}" }
                broadcasts.add(text)
                onBroadcast(text)
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
        // Makes bindService, such as CallActivity's, receive the service's real binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SipService::class.java), service.onBind(null))
    }

    fun preferences(key: String, value: String?) {
        app.getSharedPreferences(AppPreferences.preferencesName, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    fun create(): SipHost {
        controller.create()
        running = true
        settle()
        return this
    }

    fun send(action: String, extras: Intent.() -> Unit = {}) {
        // startCommand runs onStartCommand with the intent, as startService would.
        controller.withIntent(Intent(app, SipService::class.java).setAction(action).apply(extras)).startCommand(0, 0)
        settle()
    }

    /** The device's network becomes Wi-Fi or mobile (a ConnectivityManager type), or goes with null. */
    fun network(type: Int?) {
        val info = type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(info)
        // Every registered callback, NetworkChangeListener's among them, hears of the change; a
        // null type is reported as a loss.
        connectivity.networkCallbacks.forEach { if (info != null) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
        settle()
    }

    /** Runs the worker and the main looper until both are quiet; the main looper's clock moves on by advanceMs. */
    fun settle(advanceMs: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(advanceMs, TimeUnit.MILLISECONDS)
        // Repeated rounds let work that passes between the worker and the main looper finish. Each
        // round waits until a marker block runs on the worker, so everything queued before it has
        // run.
        repeat(8) {
            if (running) {
                val latch = CountDownLatch(1)
                // Also records the worker thread, so destroy can join it.
                service.enqueue { worker = Thread.currentThread(); latch.countDown() }
                latch.await(10, TimeUnit.SECONDS)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // A service that stopped itself is destroyed as the system would do, which also ends
            // the worker posts in later rounds.
            if (running && shadowOf(service).isStoppedBySelf) destroy()
        }
    }

    fun destroy() {
        running = false
        controller.destroy()
        worker?.join(10000)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
