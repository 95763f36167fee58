package zenvedor.snowfalllivewallpaper.wallengine

import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.core.MusicVolumeMonitor
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.SingletonHolder

/**
 * One instance per process through Factory. Each update() call stamps lastUpdateTime, and a
 * background thread pauses the music once calls stop coming.
 */
class WallpaperEngine private constructor(context: Context) :
    ContextWrapper(context) {

    private var music: Music? = null

    private val settings = PrefsStore.get(applicationContext)
    private val volumeMonitor = MusicVolumeMonitor(applicationContext)

    // Written and read by the render, state and loader threads.
    @Volatile private var lastUpdateTime = 0L
    private var delayMs: Long = 250

    private var wasInPreview = false
    private var stateThreadRunning = false

    private var stateCounter = 0
    private val stateIdle = stateCounter++
    private val stateLoadMusic = stateCounter++
    private val stateLoading = stateCounter++
    private val statePlay = stateCounter++
    private val stateLooping = stateCounter++
    private val statePaused = stateCounter++
    private val stateOff = stateCounter++

    @Volatile private var state = stateIdle

    companion object Factory : SingletonHolder<WallpaperEngine, Context>(::WallpaperEngine)


    /**
     * While playing, a gap in update() calls longer than 250 ms pauses the music and polls every
     * 750 ms. A call within that window resumes via statePlay. The loop ends only at
     * stateOff, and stateThreadRunning keeps a second thread from starting.
     */
    private fun startStateThread() {
        Thread {
            while (state != stateOff) {
                stateThreadRunning = true

                if (state == stateLooping || state == statePlay) {
                    if (SystemClock.uptimeMillis() > lastUpdateTime + delayMs) {
                        state = statePaused
                        delayMs = 750
                        music?.pause()
                    }
                } else if (state == statePaused) {
                    if (SystemClock.uptimeMillis() < lastUpdateTime + delayMs) {
                        delayMs = 250
                        state = statePlay
                    }
                }
                try {
                    Thread.sleep(delayMs)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            stateThreadRunning = false
        }.start()
    }

    fun resetState() {
        state = stateIdle
    }

    fun update(inPreview: Boolean, onError: ()->Unit) {
        lastUpdateTime = SystemClock.uptimeMillis()

        // A melody change sends this call into the idle branch below, which reloads the music.
        if (PrefsStore.isMelodyChanged) {
            state = stateIdle
            PrefsStore.isMelodyChanged = false
        }

        if (state == stateIdle) {
            music?.dispose()
            music = null
            // Melody 0 means off. stateOff also ends the state thread's loop.
            state = if (settings.melody.get() == 0) {
                stateOff
            } else {
                if (!stateThreadRunning) {
                    startStateThread()
                }
                stateLoadMusic
            }
        } else if (state == stateLoadMusic) {
            // Set before the loader thread starts so the next calls cannot start a second load.
            state = stateLoading
            Thread {
                try {
                    music = Gdx.audio.newMusic(
                        Gdx.files.internal("m${settings.melody.get()}.mp3")
                    )
                    state = statePlay
                    volumeMonitor.reset()
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ex.printStackTrace()
                    // Runs on the render thread. Resetting the melody to 0 keeps the next idle
                    // pass from retrying the load.
                    Gdx.app.postRunnable {
                        settings.melody.set(0)
                        state = stateOff
                        onError()
                    }
                }
            }.start()
        } else if (state == statePlay) {
            music?.let {
                if (!it.isPlaying) {
                    it.play()
                    if (it.isPlaying) {
                        it.isLooping = true
                        state = stateLooping
                    } else {
                        // play() did not start, so idle disposes this music and loads it again.
                        state = stateIdle
                    }
                } else state = stateLooping // already playing, as when the wallpaper takes over from a preview
            }
        } else if (state == stateLooping) {
            // Coming from a preview to the wallpaper restarts playback through statePlay.
            if (!inPreview && wasInPreview) {
                state = statePlay
            }
            volumeMonitor.monitorVolume {
                // Turning the melody off sends the next idle pass to stateOff.
                settings.melody.set(0)
                state = stateIdle
            }
        }
        wasInPreview = inPreview
    }

}
