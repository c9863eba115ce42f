/*
 * Switches device audio between call use and normal use. initialize must run before setActive,
 * which otherwise returns without doing anything. Each setActive sets the mode and audio focus,
 * then reports the talking call's id to the listener. start only raises the enabled flag. release
 * also gives the audio back if it was taken.
 */
package callmanager

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import org.pjsip.pjsip.SipService
import util.getAudioManager

/**
 * Holds the call's audio: audio focus and the in-communication mode while active, given back when
 * not. The listener is told the active call's id on each change.
 */
class CallManager private constructor(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onCallStateChanged(callId: Int)
    }

    private var audioManager: AudioManager? = null
    private var enabled = false
    private var connected = false

    fun initialize() {
        audioManager = getAudioManager(context)
    }

    fun start() {
        enabled = true
    }

    fun isEnabled(): Boolean = enabled

    fun isConnected(): Boolean = connected

    @Suppress("DEPRECATION")
    fun setActive(active: Boolean) {
        val manager = audioManager ?: return
        if (active) {
            // Transient focus on the voice-call stream, so other audio is expected to pause only
            // for the call.
            manager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
            manager.abandonAudioFocus(null)
            manager.mode = AudioManager.MODE_NORMAL
        }
        connected = active
        // Sent after connected is updated. The id is -1 unless the listener is a SipService that
        // has a talking call.
        listener.onCallStateChanged(getActiveCallId())
    }

    /** The id of the talking call, or -1. */
    fun getActiveCallId(): Int = (listener as? SipService)?.getCallList()?.firstOrNull { it.isTalking }?.id ?: -1

    /** The activity's volume keys set the call volume. */
    fun attachActivity(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    fun release() {
        if (connected) setActive(false)
        enabled = false
    }

    companion object {
        fun create(context: Context, listener: Listener): CallManager = CallManager(context, listener)
    }
}
