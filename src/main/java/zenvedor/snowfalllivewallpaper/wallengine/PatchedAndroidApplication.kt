package zenvedor.snowfalllivewallpaper.wallengine

import android.annotation.SuppressLint
import com.badlogic.gdx.backends.android.AndroidApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@SuppressLint("Registered")
open class PatchedAndroidApplication : AndroidApplication() {

	/**
	 * One thread, so forced frames queued by repeated pauses run one after another, off the main
	 * thread.
	 */
	private val frameExecutor: ExecutorService = Executors.newSingleThreadExecutor()


	// Draws one more frame shortly after the activity is paused
	private val drawFrameAfterPause = object : Runnable {
		override fun run() {
			try {
				Thread.sleep(100)
			} catch (e: InterruptedException) {
				e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
			}
			graphics.onDrawFrame(null)
		}
	}


	override fun onPause() {
		// Queued before super.onPause(), so the 100 ms wait overlaps the pause and one extra frame
		// is drawn after it.
		frameExecutor.submit(drawFrameAfterPause)
		super.onPause()
	}

	override fun onDestroy() {
		// Queued frames still run; the thread ends after them.
		frameExecutor.shutdown()
		super.onDestroy()
	}



}
