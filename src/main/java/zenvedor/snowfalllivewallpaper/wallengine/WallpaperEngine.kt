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
 * One instance per process through Factory. Each update() call stamps lastTouchTime, and a
 * background thread pauses the music once calls stop coming.
 */
class WallpaperEngine private constructor(context: Context) :
    ContextWrapper(context) {

    private var music: Music? = null

    private val settings = PrefsStore.get(applicationContext)
    private val queue = MusicVolumeMonitor(applicationContext)

    // Written and read by the render, state and loader threads.
    @Volatile private var lastTouchTime = 0L
    private var delayMs: Long = 250

    private var wasPaused = false
    private var running = false

    private var stateCounter = 0
    private val stateIdle = stateCounter++
    private val stateLoadMusic = stateCounter++
    private val stateReady = stateCounter++
    private val stateFadeIn = stateCounter++
    private val stateLooping = stateCounter++
    private val stateWait = stateCounter++
    private val stateNoInternet = stateCounter++

    @Volatile private var state = stateIdle

    companion object Factory : SingletonHolder<WallpaperEngine, Context>(::WallpaperEngine)


    /**
     * While playing, a gap in update() calls longer than 250 ms pauses the music and polls every
     * 750 ms. A call within that window resumes via stateFadeIn. The loop ends only at
     * stateNoInternet, and running keeps a second thread from starting.
     */
    private fun startStateThread() {
        Thread {
            while (state != stateNoInternet) {
                running = true

                if (state == stateLooping || state == stateFadeIn) {
                    if (SystemClock.uptimeMillis() > lastTouchTime + delayMs) {
                        state = stateWait
                        delayMs = 750
                        music?.pause()
                    }
                } else if (state == stateWait) {
                    if (SystemClock.uptimeMillis() < lastTouchTime + delayMs) {
                        delayMs = 250
                        state = stateFadeIn
                    }
                }
                try {
                    Thread.sleep(delayMs)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            running = false
        }.start()
    }

    fun resetState() {
        state = stateIdle
    }

    fun update(paused: Boolean, onError: ()->Unit) {
        lastTouchTime = SystemClock.uptimeMillis()

        // A melody change sends this call into the idle branch below, which reloads the music.
        if (PrefsStore.isMelodyChanged) {
            state = stateIdle
            PrefsStore.isMelodyChanged = false
        }

        if (state == stateIdle) {
            music?.dispose()
            music = null
            // Melody 0 means off. stateNoInternet also ends the state thread's loop.
            state = if (settings.melody.get() == 0) {
                stateNoInternet
            } else {
                if (!running) {
                    startStateThread()
                }
                stateLoadMusic
            }
        } else if (state == stateLoadMusic) {
            // Set before the loader thread starts so the next calls cannot start a second load.
            state = stateReady
            Thread {
                try {
                    music = Gdx.audio.newMusic(
                        Gdx.files.internal("m${settings.melody.get()}.mp3")
                    )
                    state = stateFadeIn
                    queue.reset()
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ex.printStackTrace()
                    // Runs on the render thread. Resetting the melody to 0 keeps the next idle
                    // pass from retrying the load.
                    Gdx.app.postRunnable {
                        settings.melody.set(0)
                        state = stateNoInternet
                        onError()
                    }
                }
            }.start()
        } else if (state == stateFadeIn) {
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
                } else state = stateLooping // already playing, as when frames come back from paused
            }
        } else if (state == stateLooping) {
            // Coming back from a pause restarts playback through stateFadeIn.
            if (!paused && wasPaused) {
                state = stateFadeIn
            }
            queue.monitorVolume {
                // Turning the melody off sends the next idle pass to stateNoInternet.
                settings.melody.set(0)
                state = stateIdle
            }
        }
        wasPaused = paused
    }

}
