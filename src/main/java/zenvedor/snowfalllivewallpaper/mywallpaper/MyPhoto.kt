/*
 * Activity that previews the user's own photo with falling snow in a libGDX view, then hands off
 * to the system wallpaper chooser. A small state machine drives it: init, setup, render, done,
 * resume. The GL-thread renderer moves through init and setup. The options button moves setup to
 * the cropper, whose result returns to setup, and moves render to done. Done releases graphics,
 * stores the choice and opens the chooser. onResume then sends resume back to init. Both the UI
 * thread and the GL thread write `state`. Flags on PrefsStore and PreviewState coordinate pauses
 * and other previews.
 */
package zenvedor.snowfalllivewallpaper.mywallpaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.drakeet.support.toast.ToastCompat
import java.io.File
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.core.FrameTimer
import zenvedor.snowfalllivewallpaper.core.LiveWallpaperLauncher
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.RotationWatcher
import zenvedor.snowfalllivewallpaper.core.SizeChangeDetector
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import zenvedor.snowfalllivewallpaper.decoders.SnowfallDecoder
import zenvedor.snowfalllivewallpaper.effects.SnowSystem
import zenvedor.snowfalllivewallpaper.simpleimagepick.PhotoCropperActivity
import zenvedor.snowfalllivewallpaper.wallengine.LoadingIndicator
import zenvedor.snowfalllivewallpaper.wallengine.PatchedAndroidApplication
import zenvedor.snowfalllivewallpaper.wallengine.WallpaperEngine

class MyPhoto : PatchedAndroidApplication() {
    private var idCounter = 0
    /**
     * Each state id takes the next counter value in declaration order, so init is 0, setup 1,
     * render 2, done 3 and resume 4. `state` therefore starts at init.
     */
    private val stateInit = idCounter++
    private val stateSetup = idCounter++
    private val stateRender = idCounter++
    private val stateDone = idCounter++
    private val stateResume = idCounter++

    private var state = 0
    /**
     * Display-metric pixel sizes used only by scaleByScreen. The renderer keeps its own GL surface
     * sizes under the same names.
     */
    private var screenWidth = 0f
    private var screenHeight = 0f
    private var renderer: WallpaperRenderer? = null
    private var hasSavedPhoto = false
    private val requestCode = 1
    /**
     * Set when loadPhoto starts and cleared at the end of its normal path, so a second call made
     * while one is running returns at once.
     */
    private var busy = false
    private lateinit var clickHandler: SettingsScreen
    private lateinit var prefs: PrefsStore
    private lateinit var musicPlayer: WallpaperEngine
    private lateinit var appContext: Context

    private val isFinishingOrDestroyed
        get() = isFinishing || isDestroyed

    /**
     * Converts a base size into pixels scaled by screen height and aspect; see scaleByScreenSize
     * for the formula.
     */
    internal fun scaleByScreen(d: Float, ratio: Float = 2.056f) = scaleByScreenSize(screenHeight, screenWidth, d, ratio)

    private fun initLayout() {
        setContentView(R.layout.activity_my_wallpaper)
        // Records whether a cropped photo from an earlier session is on disk, which decides
        // whether setup loads it or waits for a pick.
        hasSavedPhoto = File(filesDir, "myPhoto0.png").exists()

        val d = resources.displayMetrics
        screenHeight = d.heightPixels.toFloat()
        screenWidth = d.widthPixels.toFloat()

        val config = AndroidApplicationConfiguration()
        config.useAccelerometer = false
        config.useGyroscope = false

        clickHandler = SettingsScreen(this).also {
            it.setupPreview()
            // The options button means "pick a photo" in setup and "apply" in render; in any other
            // state it does nothing.
            it.setupOptions {
                when (state) {
                    stateSetup -> {
                        // Set so that onPause, which runs as the cropper covers this activity,
                        // consumes the flag instead of finishing the preview.
                        PrefsStore.isCropLaunched = true
                        val intentC = Intent()
                        intentC.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intentC.setClass(applicationContext, PhotoCropperActivity::class.java)
                        startActivityForResult(intentC, requestCode)
                    }

                    // Locked on the activity, the same monitor rebuild uses, so the GL thread's
                    // check-and-reset cannot overwrite this hand-over to done.
                    stateRender -> synchronized(this@MyPhoto) {
                        state = stateDone
                    }
                }
            }
        }

        renderer = null
        renderer = WallpaperRenderer()

        // Creates the GL view whose thread calls WallpaperRenderer's render on every frame.
        val v = initializeForView(renderer, config)

        val vP = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        )

        v.layoutParams = vP
        v.id = View.generateViewId()

        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display!!.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
        }
        // Real display aspect, height over width; for example 2400 / 1080 ≈ 2.22. It is used to
        // size the preview card.
        val r = metrics.heightPixels.toFloat() / metrics.widthPixels
        val holder = findViewById<CardRelativeLayout>(R.id.myWallpaperCard)

        /**
         * Executing the changes when layout is already created!
         */
        holder.post(CardSetupTask(holder, this, r, v))
    }

    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        // Below Android P, the no-action-bar style is layered onto the inherited theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            theme.applyStyle(R.style.AppTheme_WithNoActionBar, true)
        }
        return theme
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            when (resultCode) {
                RESULT_OK -> {
                    // Returning to setup with hasSavedPhoto true makes the next frame switch to
                    // render and load the new photo.
                    state = stateSetup
                    hasSavedPhoto = true

                    findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                    findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.VISIBLE
                    findViewById<GenericView>(R.id.myWallpaperSet).setButtonText("Set")

                    PrefsStore.isCropLaunched = false
                }

                // A result code of 4 from the cropper closes this preview as well.
                4 -> {
                    finish()
                }

                RESULT_CANCELED -> {
                    // A cancel only restores the "Select" button when no photo exists yet; with a
                    // saved photo the current state and buttons are kept.
                    if (!hasSavedPhoto) {
                        PrefsStore.isCropLaunched = false

                        findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                        findViewById<GenericView>(R.id.myWallpaperSet).setButtonText("Select")
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_OK)
        // Finishes the preview with the extra flag set before the normal back handling closes the
        // activity.
        PreviewState.finishPreview(this, true)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreviewState.lastPreviewIsPhoto = true
        // prefs and musicPlayer are lateinit and are read from the renderer, so they are assigned
        // before initLayout creates it.
        appContext = this.applicationContext
        prefs = PrefsStore.get(appContext)
        musicPlayer = WallpaperEngine.get(appContext)
        initLayout()
        PreviewState.previewOpen = false
    }

    override fun onDestroy() {
        super.onDestroy()
        PreviewState.isStarting = false
    }

    override fun onPause() {
        super.onPause()
        // A pending crop launch is consumed once. Otherwise the preview is finished, unless a
        // share, thank-you, reward or purchase dialog is up or the pause comes from a
        // configuration change.
        if (PrefsStore.isCropLaunched) {
            PrefsStore.isCropLaunched = false
        } else if (!PrefsStore.isShareChooserShown &&
            !PrefsStore.isThankYouDialogShown &&
            !PrefsStore.isRewardShown &&
            !PrefsStore.isPurchaseDialogShown &&
            !isChangingConfigurations
        ) {
            PreviewState.finishPreview(this)
        }
    }

    override fun onResume() {
        // Coming back from the wallpaper chooser restarts from init, so the next frame rebuilds
        // graphics from scratch.
        if (state == stateResume) state = stateInit
        super.onResume()
    }

    /**
     * Runs on the GL thread: render either throttles while the screen is off or advances the state
     * machine through renderFrame.
     */
    internal inner class WallpaperRenderer : ApplicationAdapter() {
        private var batch: SpriteBatch? = null
        private var wallpaperSprite: Sprite? = null
        private var photoDecoder: SnowConfig? = null
        private val rotationHelper = SizeChangeDetector()
        private val touchTracker = FrameTimer()
        private var landscape = false
        private var rendering = false
        private var atlas: TextureAtlas? = null
        private var background: LoadingIndicator? = null
        private var useInteractiveCheck = false
        private var powerManager: PowerManager? = null
        private var snowEffect: SnowSystem? = null
        private var orientation: RotationWatcher? = null
        private var assetManager: AssetManager? = null

        /**
         * GL surface size taken from Gdx.graphics in initGraphics.
         */
        private var screenWidth = 0
        private var screenHeight = 0
        /**
         * Stays true until initGraphics finishes, and the render state draws nothing while it is
         * true.
         */
        private var firstFrame = true

        /**
         * Each resource is nulled after disposal, so repeated calls are harmless. The loading
         * indicator is only dropped, not disposed.
         */
        private fun disposeResources() {
            batch?.dispose()
            batch = null

            wallpaperSprite?.texture?.dispose()
            wallpaperSprite = null

            assetManager?.dispose()
            assetManager = null

            photoDecoder?.sprites?.forEach { it.texture?.dispose() }
            photoDecoder = null

            atlas?.dispose()
            atlas = null

            background = null
        }

        /**
         * Hides the buttons, decodes the saved photo to the surface size, builds the snow system
         * on the loaded atlas, fits the photo to the screen and shows the buttons again. On any
         * exception it shows a toast, reports the error, forgets and deletes the stored photo
         * files, resets to init and finishes.
         */
        private fun loadPhoto() {
            try {
                if (isFinishingOrDestroyed || busy) return
                busy = true
                runOnUiThread {
                    findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.INVISIBLE
                    findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.INVISIBLE
                }

                photoDecoder = SnowfallDecoder(screenWidth, screenHeight)
                    .loadUserPhotoSprite(appContext)
                if (photoDecoder == null) {
                    finish()
                } else {
                    wallpaperSprite = photoDecoder!!.background

                    snowEffect = SnowSystem(
                        appContext,
                        screenWidth,
                        screenHeight,
                        photoDecoder!!,
                        atlas!!,
                        true
                    ) { finish() }
                }

                // Rotation is needed when the photo's orientation differs from the surface's. A
                // portrait 1080×2400 surface with a 4000×3000 photo (isLandscape true) is rotated.
                val isLandscape = wallpaperSprite!!.width >= wallpaperSprite!!.height
                val needRotate =
                    (landscape && !isLandscape) || (!landscape && isLandscape)

                // Bounds are swapped to height × width, so after a 90° turn about the centre the
                // sprite covers the surface. On 1080×2400 that gives fx = 540 − 1200 = −660 and fy
                // = 1200 − 540 = 660.
                fun rotateTo(angle: Float) {
                    wallpaperSprite!!.setBounds(0f, 0f, screenHeight.toFloat(), screenWidth.toFloat())
                    val fx = screenWidth * 0.5f - wallpaperSprite!!.width * 0.5f
                    val fy = screenHeight * 0.5f - wallpaperSprite!!.height * 0.5f
                    wallpaperSprite!!.setOriginCenter()
                    wallpaperSprite!!.rotation = angle
                    wallpaperSprite!!.setPosition(fx, fy)
                }

                fun fillScreen() {
                    wallpaperSprite!!.setBounds(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
                }

                if (needRotate) {
                    // The device rotation picks the direction: 270 turns the opposite way, and 0
                    // and 180 share the 90 case.
                    when (prefs.currentRotation) {
                        prefs.rotation90 -> rotateTo(90f) // CCW
                        prefs.rotation270 -> rotateTo(-90f)    // CW
                        prefs.rotation0, prefs.rotation180 -> rotateTo(90f)
                    }
                } else fillScreen()

                runOnUiThread {
                    findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.VISIBLE
                    findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                }

                busy = false
            } catch (e: Exception) {
                runOnUiThread { ToastCompat.makeText(appContext, "Can't find the photo file! Please pick your photo again.", Toast.LENGTH_LONG).show() }
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                hasSavedPhoto = false
                state = stateInit
                File(filesDir, "myPhoto0.png").delete()
                File(filesDir, "myPhoto0.jpg").delete()
                finish()

            }
        }

        // A "Set" the UI thread handed over meanwhile (stateDone) is not overwritten.
        private fun rebuild() = synchronized(this@MyPhoto) { if (state == stateRender) state = stateInit }

        /**
         * Runs once per awake frame and dispatches on `state`. The clear colour set after glClear
         * only takes effect at the next frame's clear.
         */
        private fun renderFrame() {
            rendering = false
            Gdx.gl.glViewport(0, 0, screenWidth, screenHeight)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
            when (state) {
                stateInit -> initGraphics()

                stateRender -> {
                    if (!firstFrame) {
                        // An orientation change sends the machine back to init, which reallocates
                        // everything for the new surface size.
                        if (orientation!!.updateRotation()) {
                            rebuild()
                        } else {
                            try {
                                // Both callbacks given to the size check trigger the same rebuild.
                                rotationHelper.checkSizeQuick(screenHeight, screenWidth,
                                    { rebuild() },{ rebuild() })

                                val scale = touchTracker.nextSmoothedScale()
                                // Draw all visible sprites
                                batch!!.begin()
                                // The photo is drawn opaque without blending; blending is restored
                                // for the translucent snow drawn over it.
                                batch!!.disableBlending()
                                wallpaperSprite!!.draw(batch)
                                batch!!.enableBlending()

                                snowEffect!!.draw(batch!!, scale)
                                batch!!.end()
                                // Advances the engine each drawn frame, with finish as its
                                // callback.
                                musicPlayer.update(true) { finish() }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e)
                                finish()
                            }
                        }
                    }
                }

                // With a photo, the state moves to render before loadPhoto, so a button press
                // during loading already counts as "apply". Without one, the loading indicator is
                // drawn until the cropper returns.
                stateSetup -> {
                    if (hasSavedPhoto) {
                        PreviewState.isStarting = false
                        state = stateRender
                        runOnUiThread {
                            findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                            findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.VISIBLE
                            findViewById<GenericView>(R.id.myWallpaperSet).setButtonText("Set")
                        }
                        loadPhoto()
                    } else {
                        try {
                            background!!.draw(batch!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            finish()
                        }
                    }
                }

                stateDone -> {
                    // Moving to resume first makes this branch run only once. The graphics are
                    // then released before the chooser takes over.
                    state = stateResume
                    disposeResources()
                    prefs.offerRatingOnExit = true
                    prefs.picType.set("myWallpaper")
                    PrefsStore.wallpaperChosen = true
                    runOnUiThread { openWallpaperChooser(this@MyPhoto) }
                }
            }
        }

        /**
         * Does nothing while another preview is starting. A zero surface height or a finishing
         * activity ends the activity instead. isStarting set here is cleared when setup finds a
         * photo and in onDestroy.
         */
        private fun initGraphics() {
            if (!PreviewState.isStarting) {
                if (Gdx.graphics.height != 0 && !isFinishingOrDestroyed) {
                    PreviewState.isStarting = true
                    state = stateSetup
                    PreviewState.previewHeight = Gdx.graphics.height

                    runOnUiThread {
                        try {
                            findViewById<GenericView>(R.id.myWallpaperSet).visibility =
                                View.INVISIBLE
                            findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.INVISIBLE
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            finish()
                        }
                    }
                    try {
                        runOnUiThread {
                            findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                            findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.INVISIBLE
                            findViewById<GenericView>(R.id.myWallpaperSet).setButtonText("Select")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        finish()
                    }

                    // Surface sizes are read before any allocation because the batch, indicator,
                    // atlas and later the photo are all built for them.
                    screenHeight = Gdx.graphics.height
                    screenWidth = Gdx.graphics.width

                    // Releases whatever a previous pass created, so a rebuild after rotation or
                    // resize does not leak textures.
                    disposeResources()
                    assetManager = AssetManager()
                    batch = SpriteBatch()
                    landscape = screenWidth >= screenHeight
                    try {
                        background = LoadingIndicator(assetManager!!, screenWidth.toFloat(), screenHeight.toFloat())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        finish()
                        return
                    }
                    musicPlayer.resetState()
                    // From API 20 the check uses isInteractive; older devices use isScreenOn.
                    useInteractiveCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                    orientation = RotationWatcher(appContext)

                    atlas = SnowfallDecoder(screenWidth, screenHeight).loadAtlas(appContext)
                    // Without an atlas the snow system cannot be built, so the preview closes.
                    if (atlas == null) finish()

                    // Cleared here so the render state starts drawing once setup has a photo.
                    firstFrame = false
                    runOnUiThread {
                        try {
                            findViewById<GenericView>(R.id.myWallpaperSet).visibility = View.VISIBLE
                            findViewById<View>(R.id.myWallpaperSideButtons).visibility = View.INVISIBLE
                            findViewById<GenericView>(R.id.myWallpaperSet).setButtonText("Select")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                            finish()
                        }
                    }
                } else finish()
            }
        }

        /**
         * Sleeps 150 ms on the GL thread for each frame while the screen is off, which cuts the
         * frame rate without stopping the loop.
         */
        private fun pauseFrame() {
            rendering = true
            try {
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        override fun dispose() {
            disposeResources()
        }

        override fun render() {
            super.render()
            // `rendering` here means "screen not awake". Before initGraphics sets powerManager it
            // stays false, so the first frames always reach renderFrame.
            rendering = when {
                powerManager != null -> when {
                    // From API 20, Interactive means awake
                    useInteractiveCheck -> !powerManager!!.isInteractive
                    else -> !powerManager!!.isScreenOn
                }
                else -> false
            }
            when {
                rendering -> pauseFrame()
                else -> renderFrame()
            }
        }

        /**
         * Left empty: size and orientation changes are caught by the checks inside renderFrame.
         */
        override fun resize(width: Int, height: Int) {}
        override fun resume() {}
        override fun pause() {}
    }
}

/** The formula of MyPhoto.scaleByScreen, shared with ShowPreview.cornerRadius. */
internal fun scaleByScreenSize(screenHeight: Float, screenWidth: Float, d: Float, ratio: Float = 2.056f): Float {
    // Screens up to the ratio scale linearly with height. A 1920×1080 screen (ratio 1.78) gives
    // .001458333 × 1920 × d ≈ 2.8·d.
    val currentRatio = screenHeight / screenWidth
    return when {
        // Taller screens are damped by 1 + ratio − currentRatio. A 2400×1080 screen (2.222) gives
        // 3.5 × 0.834 × d ≈ 2.92·d, so d = 5 becomes about 14.6 px.
        currentRatio <= ratio -> .001458333f * screenHeight * d
        else                  -> .001458333f * screenHeight * (1 + ratio - currentRatio) * d
    }
}

/** Opens the live wallpaper chooser, through Begin's receiver while Begin is alive. Shared with ShowPreview. */
internal fun openWallpaperChooser(activity: Activity) {
    // While the main activity is alive, the request goes as a local broadcast with action
    // "<packageName>.startWall"; otherwise the launcher opens the chooser directly from this
    // activity.
    if (PreviewState.activityAlive) {
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("${activity.packageName}.startWall"))
    } else {
        LiveWallpaperLauncher(activity).openWallpaperChooser()
    }
}
