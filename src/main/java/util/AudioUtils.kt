/*
 * Fetches the system AudioManager, which CallManager.initialize uses.
 */
package util

import android.content.Context
import android.media.AudioManager

fun getAudioManager(context: Context): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
