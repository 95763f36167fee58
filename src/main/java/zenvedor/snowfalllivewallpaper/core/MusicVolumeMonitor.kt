/*
 * Watches the music stream volume through repeated calls to monitorVolume, which works as a small
 * state machine and reads the volume at most about once a second. A reading below 3% of the
 * maximum starts a 20 s countdown. If every later reading stays that low, turnOffMusic runs once
 * the countdown has passed, while any louder reading returns the monitor to idle. Any exception
 * disables the monitor for the rest of the object's life.
 */
package zenvedor.snowfalllivewallpaper.core

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Monitors the music stream volume and calls back when it has stayed very low
 * for about 20 seconds.
 */
class MusicVolumeMonitor(context: Context) {

	private var STATE_IDLE = 0
	private val STATE_WAIT_LOW = 1
	private val STATE_WAIT_DROP = 2
	private val STATE_RECHECK = 3

	private var state = STATE_IDLE
	private var nextCheckTime: Long = 0
	private var turnOffTime: Long = 0

	private var audioManager: AudioManager? = null
	private var maxVolume: Int = 0
	private var enabled = true

	init {
		try {
			audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
			maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			enabled = true
		} catch (e: Exception) {
			e.printStackTrace()
			FirebaseCrashlytics.getInstance().recordException(e)
			enabled = false
		}
	}

	/**
	 * Check volume state and invoke [turnOffMusic] when music should be turned off.
	 */
	fun monitorVolume(turnOffMusic: () -> Unit) {
		if (!enabled) return

		try {
			if (state == STATE_IDLE) {
				nextCheckTime = SystemClock.uptimeMillis() + 1000
				state = STATE_WAIT_DROP
				// With a maximum of 15, only volume 0 counts as low, since 1/15 is about 0.067.
				if (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume < 0.03f) {
					turnOffTime = SystemClock.uptimeMillis() + 20000
					state = STATE_WAIT_LOW
				}
			} else if (state == STATE_WAIT_LOW) {
				nextCheckTime = SystemClock.uptimeMillis() + 1000
				state = STATE_RECHECK
				if (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume < 0.03f) {
					// turnOffTime is not refreshed while the volume stays low, so the 20 s are
					// counted from the first low reading.
					if (SystemClock.uptimeMillis() > turnOffTime) {
						turnOffMusic()
						state = STATE_IDLE
					}
				} else {
					state = STATE_IDLE
				}
			} else if (state == STATE_WAIT_DROP) {
				if (SystemClock.uptimeMillis() > nextCheckTime) {
					state = STATE_IDLE
				}
			} else if (state == STATE_RECHECK) {
				if (SystemClock.uptimeMillis() > nextCheckTime) {
					state = STATE_WAIT_LOW
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			FirebaseCrashlytics.getInstance().recordException(e)
			enabled = false
		}
	}

	/**
	 * Reset the monitor state.
	 */
	fun reset() {
		// Returning to idle makes the next call read the volume afresh and restart any countdown;
		// a disabled monitor stays disabled.
		state = STATE_IDLE
	}
}
