/*
 * Runs the SIP stack as an Android bound and started service. It owns one pjsua2 Endpoint, one
 * account and the call alerts: notification, ringtone, vibration and speaker. onCreate queues
 * initService, which loads the native library and builds the helpers. onStartCommand queues
 * dispatchIntent, which routes each action; startSip loads account data, starts pjsip once and
 * then adds or re-registers the account. onRegState and modifyAccount share regStatus, retryCount
 * and registrationFlag to retry registration on the other IP transport, and stopPjsip resets all
 * of them.
 */
package org.pjsip.pjsip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import callmanager.CallManager

import network.getNetworkType

import app.sip.account.SipAccount as AccountData
import softphone.ConnectionManager
import app.sip.account.SipCall

import util.getAudioManager

import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state

import se.weblink.unified.AppApplication
import se.weblink.unified.AppPreferences

/**
 * Also acts as CallManager.Listener, so call state changes from the CallManager are forwarded to
 * the ServiceCallback.
 */
class SipService : BackgroundService(), SipConstants, CallManager.Listener {

    private var accountData: AccountData? = null
    private var sipAccount: org.pjsip.pjsip.SipAccount? = null
    private var serviceCallback: ServiceCallback? = null
    private var endpoint: Endpoint? = null

    private val logTag = SipConstants.logTagPrefix + SipService::class.java.simpleName

    private val channelId = "softphone_channel_id"
    private val channelName = "Softphone"

    /**
     * Registration state reported to the ServiceCallback: 0 while a registration is pending, 1
     * once registered with a positive expiration, and -1 otherwise.
     */
    private var regStatus: Int = -1
    private val binder: IBinder = LocalBinder()
    private var connectionManager: ConnectionManager? = null

    private var endpointStarted = false
    private var callManager: CallManager? = null

    /**
     * Both ids stay -1 until createTransports runs inside startPjsip; transportId6 is the IPv6
     * twin of transportId.
     */
    private var transportId: Int = -1
    private var transportId6: Int = -1
    /**
     * Selects the transport in modifyAccount: true uses transportId6 with IPv6 enabled, false uses
     * transportId.
     */
    private var registrationFlag: Boolean = false
    /**
     * Failed registration replies tolerated before the service stops. From 2, the first failure
     * leaves 1 and switches to IPv6, the second leaves 0 and switches back, and the third stops
     * the service.
     */
    private var retryCount: Int = 2
    private var audioManager: AudioManager? = null

    private var ringtone: Ringtone? = null
    private var ringtoneUri: Uri? = null
    private var vibrator: Vibrator? = null
    private val vibrationPattern: LongArray =
            longArrayOf(
                    0,
                    1000,
                    1000
            ) // No delay, vibrate for 1000ms, pause for 1000ms
    private var appPreferences: AppPreferences? = null

    /**
     * A non-empty network type either stops pjsip (wifi-only mode while off Wi-Fi), re-registers
     * the account if the endpoint is running, or starts SIP from stored account data; an empty
     * type is ignored.
     */
    private val networkListener =
            object : NetworkChangeListener() {
                override fun onNetworkChanged(networkType: String) {
                    if (networkType.isNotEmpty()) {
                        val currentType = appPreferences?.getNetworkMode()
                        if (networkType != "WIFI" && currentType == "wifi") {
                            enqueue { stopPjsipService() }
                            return
                        }
                        if (endpointStarted) {
                            try {
                                sipAccount?.setRegistration(true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e(logTag, "startSip setRegistration: ${e.message}")
                                regStatus = -1
                            }
                        } else {
                            startSip(null)
                        }
                        return
                    }
                }
            }

    /**
     * Reports PJSUA_STATE_NULL while no Endpoint exists, so callers can test the state before
     * startPjsip or after stopPjsip.
     */
    private fun getState(): pjsua_state {
        return endpoint?.libGetState() ?: pjsua_state.PJSUA_STATE_NULL
    }

    private fun loadAccountData() {
        accountData = appPreferences?.getAccountData()
    }

    /**
     * On failure initService skips all setup and stops the service, because no pjsua2 call can
     * work without the library.
     */
    private fun loadNativeLibrary(): Boolean {
        return try {
            System.loadLibrary("pjsua2")
            Log.i(logTag, "PJSIP pjsua2 loaded")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(logTag, "Error while loading PJSIP pjsua2 native library", e)
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleIncomingCall(intent: Intent?) {
        if (intent == null) return
        val callerName = intent.getStringExtra(SipConstants.extraCallerName) ?: ""
        val callerNumber = intent.getStringExtra(SipConstants.extraCallerNumber) ?: ""
        val call = sipAccount?.createCall(callerName, callerNumber)
        if (call != null) {
            serviceCallback?.onCallCreated(call.id, callerName)
            showCallNotification(call, false)
            startCallActivity()
            if (callManager?.isEnabled() == true) {
                callManager?.setActive(true)
            }
        }
    }

    /**
     * Re-applies the account config on the transport chosen by registrationFlag, which onRegState
     * flips before queuing this call; errors are only logged, so regStatus keeps the value
     * onRegState gave it.
     */
    private fun modifyAccount() {
        if (sipAccount == null) return
        try {
            sipAccount?.getAccountData()?.setTransportId(if (registrationFlag) transportId6 else transportId)
            sipAccount?.getAccountData()?.setIpv6Enabled(registrationFlag)
            sipAccount?.modify(sipAccount?.getAccountData()?.buildAccountConfig())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "Modify Account Fail ${e.message}")
        }
    }

    /**
     * The account is deleted before its reference is cleared. If delete throws, sipAccount stays
     * set and no -1 status is reported.
     */
    private fun removeAccount() {
        if (sipAccount == null) return
        try {
            sipAccount?.delete()
            sipAccount = null
            Log.i(logTag, "Account removed")
            serviceCallback?.onRegStatusChanged(-1)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "Error while removing account " + e.message)
        }
    }

    /**
     * The CallManager is created only once, but initialize and start run on every call.
     */
    private fun initCallManager() {
        if (callManager == null) {
            callManager = CallManager.create(this, this)
        }
        callManager?.initialize()
        callManager?.start()
    }

    private fun startCallActivity() {
        val intent = Intent(this, CallActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * FLAG_IMMUTABLE is added from Android S because that release requires a mutability flag on
     * PendingIntents. The fixed id 567431 makes each call replace the same foreground
     * notification.
     */
    private fun showCallNotification(call: SipCall?, showActivity: Boolean) {
        val intent = Intent(this, CallActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        else PendingIntent.FLAG_UPDATE_CURRENT
                )

        // The full-screen intent opens CallActivity over the lock screen when the system allows
        // it, and the notification is marked ongoing.
        val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(android.R.drawable.ic_menu_call)
                        .setContentTitle(channelName)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setFullScreenIntent(pendingIntent, true)

        val notification: Notification = builder.build()
        startForeground(567431, notification)
        if (showActivity) {
            startActivity(intent)
        }
    }

    /**
     * Each call fetches a new Ringtone for the default ringtone URI and replaces the stored
     * reference that stopRingtone later stops.
     */
    private fun startRingtone(ringStat: Int) {
        try {
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(this, ringtoneUri)
                if (ringtone != null) ringtone?.play()
            } else {
                Log.e(logTag, " mRingToneUriStandard was null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "Error startRingTone: ${e.message}")
        }
    }

    private fun startSip(account: AccountData?) {
        val currentType = appPreferences?.getNetworkMode()
        if (getNetworkType(this) != "WIFI" && currentType == "wifi") {
            // In wifi-only mode off Wi-Fi the service stops without starting pjsip.
            enqueue { stopThisService() }
            return
        }

        // While pjsip is shutting down, no start or registration is attempted.
        if (getState() == pjsua_state.PJSUA_STATE_CLOSING) return

        // The account data is loaded once. While accountData is set, an account passed in later
        // is ignored.
        if (accountData == null) {
            if (account == null) {
                loadAccountData()
            } else {
                accountData = account
            }
        }

        // startPjsip returns at once if the endpoint already runs, so a repeated start only
        // refreshes the registration of an existing account.
        if (accountData != null) {
            startPjsip()
            if (sipAccount == null) {
                addAccount()
            } else {
                try {
                    sipAccount?.setRegistration(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(logTag, "startSip setRegistration: ${e.message}")
                    regStatus = -1
                }
            }
        } else {
            // Without account data there is nothing to register, so the service stops.
            stopThisService()
        }
    }

    /**
     * Steps must stay in this order: libCreate, thread registration, libInit, transports, then
     * libStart, because transports need an initialised library and the account needs transports.
     * endpointStarted becomes true only after every step succeeds, so a failure leaves a later
     * start free to try again.
     */
    private fun startPjsip(): Boolean {
        if (endpointStarted) return false
        return try {
            endpoint = Endpoint()
            endpoint?.libCreate()
            endpoint?.libRegisterThread(Thread.currentThread().name)
            // The main thread also calls into pjsip and must be registered with it
            Handler(Looper.getMainLooper()).post {
                try {
                    endpoint?.libRegisterThread(Thread.currentThread().name)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val epConfig = EpConfig()
            // longVersionCode is cut to its low 32 bits by toInt. The value is -1 when the package
            // lookup fails, and it then appears in the user agent as "[Android: -1]".
            val versionCode: Int =
                    try {
                        val packageInfo: PackageInfo =
                                packageManager.getPackageInfo(packageName, 0)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode.toInt()
                        } else {
                            @Suppress("DEPRECATION") packageInfo.versionCode
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        -1
                    }
            Log.i("PJSIPVERSION", "${endpoint?.libVersion()?.full}")
            epConfig.uaConfig.userAgent =
                    "[Android: $versionCode] - [Pjsua2: ${endpoint?.libVersion()?.full}] - [User: ${accountData?.getUsername()}]"
            epConfig.uaConfig.threadCnt = 2
            epConfig.medConfig.hasIoqueue = true
            // Media runs at an 8000 Hz clock rate with a 200 ms echo-canceller tail.
            epConfig.medConfig.clockRate = 8000
            epConfig.medConfig.quality = 4
            epConfig.medConfig.ecOptions = 1
            epConfig.medConfig.ecTailLen = 200
            epConfig.medConfig.threadCnt = 2
            epConfig.logConfig.consoleLevel = 10L
            epConfig.logConfig.level = 10L
            endpoint?.libInit(epConfig)
            // Transport ids must exist before libStart and before addAccount reads transportId.
            createTransports()
            endpoint?.libStart()
            Log.i(logTag, "PJSIP Started")
            serviceCallback?.onSipStateChanged(true)
            endpointStarted = true
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "PJSIP Failed to START: ${e.message}")
            endpointStarted = false
            false
        }
    }

    /**
     * For one call the pattern repeats from index 0 until the vibrator is cancelled. For two or
     * more calls it plays once, one 1000 ms buzz. The -1 amplitudes mean the default amplitude for
     * each step.
     */
    private fun vibrate(ringStat: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(
                    if (ringStat <= 1) {
                        VibrationEffect.createWaveform(
                                vibrationPattern,
                                intArrayOf(-1, -1, -1),
                                0
                        ) // Repeat indefinitely
                    } else {
                        VibrationEffect.createWaveform(vibrationPattern, -1) // Do not repeat
                    }
            )
        } else {
            vibrator?.vibrate(vibrationPattern, if (ringStat <= 1) 0 else -1)
        }
    }

    private fun stopForegroundService() {
        stopForeground(true)
    }

    /**
     * The account is removed before libDestroy so it is gone before the library is torn down. The
     * counters are reset so that the next startPjsip begins with two retries over IPv4. If a step
     * throws, endpointStarted stays true.
     */
    private fun stopPjsip() {
        if (!endpointStarted) return
        try {
            removeAccount()
            endpoint?.libDestroy()
            endpoint?.delete()
            endpoint = null
            Log.i(logTag, "PJSIP Stopped")
            endpointStarted = false
            serviceCallback?.onSipStateChanged(false)
            retryCount = 2
            regStatus = -1
            registrationFlag = false
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "PJSIP Failed to STOP: ${e.message}")
        }
    }

    private fun updateRegStatus() {
        serviceCallback?.onRegStatusChanged(regStatus)
    }

    /**
     * Returns -1 when no CallManager exists.
     */
    fun getActiveCallId(): Int {
        return callManager?.getActiveCallId() ?: -1
    }

    fun getServiceCallback(): ServiceCallback? {
        return serviceCallback
    }

    fun getCall(index: Int): SipCall? {
        return sipAccount?.getCall(index)
    }

    fun getCallList(): List<SipCall>? {
        return sipAccount?.getCalls()
    }

    fun getConnectionManager(): ConnectionManager? {
        return connectionManager
    }

    fun isSpeakerOn(): Boolean {
        return audioManager?.isSpeakerphoneOn ?: false
    }

    /**
     * Leaves the foreground and stops alerts at once, then checks five seconds later whether the
     * service can stop.
     */
    fun endCall() {
        stopForegroundService()
        connectionManager?.release()
        callManager?.setActive(false)
        stopRingtone()
        scheduleStopCheck()
    }

    /**
     * Unlike handleIncomingCall, this also starts CallActivity through showCallNotification.
     */
    fun showCallUi(call: SipCall) {
        showCallNotification(call, true)
        if (callManager?.isEnabled() == true) {
            callManager?.setActive(true)
        }
    }

    /**
     * Callbacks that arrive before start or during shutdown are dropped so no state is changed on
     * a dying endpoint. A 200 reply with expiration 0 is an unregistration and maps to -1. Each
     * other code takes one retry on the other transport while retries remain, reported as 0;
     * without retries the service is stopped.
     */
    fun onRegState(idUri: Int, prm: OnRegStateParam) {
        val state = getState()
        if (state == pjsua_state.PJSUA_STATE_NULL) {
            return
        }
        if (state == pjsua_state.PJSUA_STATE_CLOSING) {
            return
        }
        Log.i(logTag, "onRegState: \n idUri: $idUri \n stateCode: ${prm.getCode()}")
        Log.i(logTag, "onRegState: SIP STATE: ${getState()}")
        val expiration: Int = prm.getExpiration()
        if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
            retryCount = 2
            regStatus = if (expiration > 0) 1 else -1
        } else {
            regStatus = -1
            if (retryCount > 0) {
                retryCount--
                regStatus = 0
                // Retry the registration over the other transport
                registrationFlag = !registrationFlag
                enqueue { modifyAccount() }
            } else {
                enqueue { stopThisService() }
            }
        }
        updateRegStatus()
    }

    override fun onCallStateChanged(callId: Int) {
        serviceCallback?.onCallStateChanged(callId)
    }

    /**
     * Decision by ringer mode, with n the call count. In normal mode with vibrate_when_ringing,
     * n=1 vibrates repeatedly and rings, while n=2 vibrates once without ringing. In normal mode
     * without that setting, n=1 rings and n=2 vibrates once. In vibrate mode the phone always
     * vibrates. In any other mode n=1 is silent and n=2 vibrates once. With no calls nothing
     * happens.
     */
    fun playRingtone() {
        val callCount = sipAccount?.getCallCount() ?: 0
        if (callCount > 0) {
            when (audioManager?.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> {
                    if (Settings.System.getInt(contentResolver, "vibrate_when_ringing", 0) == 1) {
                        vibrate(callCount)
                        if (callCount > 1) return
                        startRingtone(callCount)
                    } else if (callCount <= 1) {
                        startRingtone(callCount)
                    } else {
                        vibrate(callCount)
                    }
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    vibrate(callCount)
                }
                else -> {
                    if (callCount <= 1) return
                    vibrate(callCount)
                }
            }
        }
    }

    /**
     * The vibrator is cancelled first, so vibration stops even if stopping the ringtone throws;
     * ringtone errors are swallowed.
     */
    fun stopRingtone() {
        vibrator?.cancel()
        try {
            if (ringtone != null && ringtone?.isPlaying == true) {
                ringtone?.stop()
            }
        } catch (e: Exception) { // Ignore
        }
    }

    fun attachActivity(activity: Activity) {
        callManager?.attachActivity(activity)
    }

    /**
     * With no AudioManager the speaker is treated as on, so the toggle asks for off. The mode is
     * MODE_NORMAL for speaker and MODE_IN_COMMUNICATION for earpiece. The callback gets the state
     * read back from AudioManager, and a connected call is marked active again when going back to
     * the earpiece.
     */
    fun toggleSpeaker() {
        val enableSpeaker = !(audioManager?.isSpeakerphoneOn ?: true)
        audioManager?.isSpeakerphoneOn = enableSpeaker
        audioManager?.mode = if (enableSpeaker) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
        serviceCallback?.onSpeakerChanged(audioManager?.isSpeakerphoneOn ?: false)
        if (!enableSpeaker && callManager?.isConnected() == true) {
            callManager?.setActive(true)
        }
    }

    /**
     * Setup is queued instead of run here, so it happens through the same enqueue path as the
     * start commands that follow.
     */
    override fun onCreate() {
        super.onCreate()
        enqueue { initService() }
    }

    /**
     * pjsip shutdown is queued, while the listener and CallManager are released at once before
     * super.onDestroy.
     */
    override fun onDestroy() {
        enqueue { stopPjsipService() }
        networkListener.unregister(this)
        callManager?.release()
        super.onDestroy()
    }

    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated until another start
     * command arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enqueue { dispatchIntent(intent) }
        return START_NOT_STICKY
    }

    /**
     * Each new account starts on the IPv4 transport, which matches registrationFlag being false.
     * regStatus 0 is reported at once as pending, or -1 if create throws; onRegState later gives
     * the final value.
     */
    private fun addAccount() {
        if (accountData != null) {
            regStatus = 0
            accountData!!.setIpv6Enabled(false)
            accountData!!.setTransportId(transportId)
            sipAccount = org.pjsip.pjsip.SipAccount(this, accountData!!)
            try {
                sipAccount?.create()
                Log.i(logTag, "addAccount Account created")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "addAccount FAIL: ${e.message}")
                regStatus = -1
            }
            serviceCallback?.onRegStatusChanged(regStatus)
        } else {
            regStatus = -1
            serviceCallback?.onRegStatusChanged(regStatus)
            Log.e(logTag, "addAccount Account data null")
            stopThisService()
        }
    }

    private fun stopThisService() {
        stopSelf()
    }

    /**
     * The channel must exist before showCallNotification uses channelId on Android O and later;
     * earlier releases have no channels.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(Context.NOTIFICATION_SERVICE).let {
                (it as NotificationManager).createNotificationChannel(channel)
            }
        }
    }

    /**
     * IPv4 and IPv6 transports of the chosen type are both created on the same port, which is 5060
     * when there is no account data. The match is on the lowercased transport: "tls" and "udp" are
     * matched, and every other value, including null, gets TCP.
     */
    private fun createTransports() {
        val transportConfig = TransportConfig()
        transportConfig.qosType = pj_qos_type.PJ_QOS_TYPE_VOICE
        transportConfig.port = accountData?.getPort() ?: 5060L
        when (accountData?.getTransportLowerCase()) {
            "tls" -> {
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig) ?: -1
                transportId6 = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6, transportConfig) ?: -1
            }
            "udp" -> {
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig) ?: -1
                transportId6 = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, transportConfig) ?: -1
            }
            else -> {
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig) ?: -1
                transportId6 = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6, transportConfig) ?: -1
            }
        }
    }

    /**
     * The check runs 5000 ms later through the queue, so a call that starts within that time keeps
     * the service alive.
     */
    private fun scheduleStopCheck() {
        enqueueDelayed({ checkServiceStop() }, 5000)
    }

    /**
     * Clients bound in the same process get this service instance directly from getService.
     */
    inner class LocalBinder : Binder() {
        fun getService(): SipService {
            return this@SipService
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    fun getAudDevManager(): AudDevManager? {
        return endpoint?.audDevManager()
    }

    companion object {
        /**
         * Helpers are built only after the library loads, and serviceCallback is created last.
         * Until then, every callback call through the safe-call operator does nothing. If reading
         * the default ringtone URI throws SecurityException, ringtoneUri stays null and
         * startRingtone only logs.
         */
        private fun SipService.initService() {
            if (loadNativeLibrary()) {
                createNotificationChannel()
                initCallManager()
                connectionManager = ConnectionManager(this, getAudioManager(this))
                networkListener.register(this)
                audioManager = getAudioManager(this)
                appPreferences = AppPreferences.getInstance(this)
                try {
                    ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
                } catch (e: SecurityException) {
                    Log.e(logTag, " onCreate - loadNativeLibraries SecurityException: $e")
                }
                vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                } else {
                    getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                serviceCallback = ServiceCallback(this)
            } else {
                stopThisService()
            }
        }

        private fun SipService.stopPjsipService() {
            stopPjsip()
        }

        /**
         * The service stops only when the app is in the background and an account exists with no
         * active calls. With no account, this check leaves the service running.
         */
        private fun SipService.checkServiceStop() {
            if (AppApplication.isInBackground()) {
                sipAccount?.let {
                    if (!it.hasActiveCalls()) stopThisService()
                }
            }
        }

        /**
         * Intents without an action and unknown actions are ignored. Only actionStartSip passes a
         * parcelled account into startSip.
         */
        private fun SipService.dispatchIntent(intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            when (action) {
                SipConstants.actionStartSip -> startSip(intent.getParcelableExtra<AccountData>(SipConstants.extraAccount))
                SipConstants.actionStopSip -> stopThisService()
                SipConstants.actionRegStatus -> updateRegStatus()
                SipConstants.actionRestart -> handleRestartIntent(intent)
                SipConstants.actionCall -> handleIncomingCall(intent)
                SipConstants.actionToggleSpeaker -> toggleSpeaker()
            }
        }

        /**
         * Only a restart intent whose extraRestart flag is true schedules the delayed stop check.
         */
        private fun SipService.handleRestartIntent(intent: Intent?) {
            if (intent != null && intent.getBooleanExtra(SipConstants.extraRestart, false)) {
                scheduleStopCheck()
            }
        }
    }
}
