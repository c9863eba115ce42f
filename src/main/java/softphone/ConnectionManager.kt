/*
 * Owns the call's audio route; release turns the speakerphone off on the AudioManager it was
 * given.
 */
package softphone

import android.content.Context
import android.media.AudioManager

/**
 * The call's audio route.
 */
class ConnectionManager(context: Context, private val audioManager: AudioManager) {

    /** After a call: the speaker goes off. */
    fun release() {
        audioManager.isSpeakerphoneOn = false
    }
}
