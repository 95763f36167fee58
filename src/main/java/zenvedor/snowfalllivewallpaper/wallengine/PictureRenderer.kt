/*
 * Runs a small state machine on the GL thread. Each frame, render first checks the screen, the Set
 * flag and rotation or size changes, then dispatches to initGraphics, loadPacket, drawPicture or
 * the no-internet image. initGraphics frees everything and rebuilds it at the current surface
 * size; it then either reads a layout at once or moves to the loading state for a premium packet.
 * loadPacket starts one background read and adopts its result only if the decoder that read it is
 * still current. startEffects turns the config into snow and light effects and publishes it to
 * prefs and onLayoutRead.
 */
package zenvedor.snowfalllivewallpaper.wallengine

import android.content.Context
import android.os.PowerManager
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.backends.android.AndroidWallpaperListener
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import java.io.File
import zenvedor.snowfalllivewallpaper.core.FrameTimer
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.RotationWatcher
import zenvedor.snowfalllivewallpaper.core.SizeChangeDetector
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import zenvedor.snowfalllivewallpaper.decoders.SnowfallDecoder
import zenvedor.snowfalllivewallpaper.effects.FlashEffect
import zenvedor.snowfalllivewallpaper.effects.SmokePuff
import zenvedor.snowfalllivewallpaper.effects.SnowSystem
import zenvedor.snowfalllivewallpaper.effects.SpriteSequence
import zenvedor.snowfalllivewallpaper.effects.TwinkleSprite

/**
 * Draws a picture with its snow, lights and smoke, or the user's photo with snow. The live wallpaper
 * passes no picture and shows what PrefsStore.picType and picIds name, read again on every init; the
 * preview passes the picture it shows ("basic" or "premium" and the raw picID). Runs on the GL thread,
 * except the premium packet, which is read on a thread of its own.
 */
class PictureRenderer(
    context: Context,
    private val shownType: String? = null,
    private val shownId: Int = 0
) : ApplicationAdapter(), AndroidWallpaperListener {
    /**
     * The running counter numbers the four states 0 to 3 in declaration order; render's when only
     * needs them to differ.
     */
    private var idCounter = 0
    private val stateInit = idCounter++
    private val stateLoading = idCounter++
    private val stateRender = idCounter++
    private val stateNoInternet = idCounter++
    private var state = stateInit

    private val appContext = context.applicationContext
    private val prefs = PrefsStore.get(appContext)
    private val musicPlayer = WallpaperEngine.get(appContext)
    private val inPreview = shownType != null
    private val sizeDetector = SizeChangeDetector()
    private val frameTimer = FrameTimer()
    private var powerManager: PowerManager? = null
    private var orientation: RotationWatcher? = null
    private var batch: SpriteBatch? = null
    private var assetManager: AssetManager? = null
    private var loading: LoadingIndicator? = null
    private var atlas: TextureAtlas? = null
    /**
     * Volatile because the packet thread compares its own decoder with this field to learn whether
     * a rebuild has replaced it.
     */
    @Volatile private var decoder: SnowfallDecoder? = null
    private var config: SnowConfig? = null
    private var photo = false
    private var snow: SnowSystem? = null
    private var windows: List<TwinkleSprite>? = null
    private var smoke: List<SmokePuff>? = null
    private var roof: FlashEffect? = null
    private var tree: SpriteSequence? = null
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Makes loadPacket start the background read, or switch to no-internet, only once per premium
     * init; initGraphics clears it again.
     */
    private var packetStarted = false
    /** What the packet thread read, with the decoder that read it; a rebuild meanwhile makes it stale. */
    @Volatile private var packetResult: Pair<SnowfallDecoder, SnowConfig?>? = null

    /** Set by the preview while it downloads the premium packet; the loading indicator shows meanwhile. */
    @Volatile var packetPending = false
    /** Set by the preview when the download failed; the no-internet image shows instead. */
    @Volatile var packetFailed = false
    /** Called on the GL thread once the picture's layout is read. */
    var onLayoutRead: ((SnowConfig) -> Unit)? = null

    companion object {
        /** The premium packet the preview downloads and the wallpaper reads. */
        fun packetFile(context: Context) = File(context.filesDir, "pic.jpg")
    }

    /**
     * Called before every rebuild and from dispose. It frees the batch, the config's background
     * and sprite textures, the asset manager and the atlas, then drops the effects that drew with
     * them. The textures are disposed before config is cleared, because they are reachable only
     * through it.
     */
    private fun disposeResources() {
        batch?.dispose()
        batch = null
        config?.background?.texture?.dispose()
        config?.sprites?.forEach { it.texture?.dispose() }
        config = null
        assetManager?.dispose()
        assetManager = null
        atlas?.dispose()
        atlas = null
        snow = null
        windows = null
        smoke = null
        roof = null
        tree = null
    }

    private fun initGraphics() {
        // A height of 0 means there is no surface yet.
        if (Gdx.graphics.height == 0) return
        screenWidth = Gdx.graphics.width
        screenHeight = Gdx.graphics.height
        // SizeChangeDetector.checkSize in the wallpaper takes this height for the preview's.
        if (inPreview) PreviewState.previewHeight = screenHeight
        // Whatever an earlier init built is freed first, so a rotation or a Set starts from
        // nothing.
        disposeResources()
        batch = SpriteBatch()
        assetManager = AssetManager()
        loading = LoadingIndicator(assetManager!!, screenWidth.toFloat(), screenHeight.toFloat())
        musicPlayer.resetState()
        powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        orientation = RotationWatcher(appContext)
        // A new decoder on every init is what makes an older packet read stale: loadPacket
        // compares references with this one.
        decoder = SnowfallDecoder(screenWidth, screenHeight)
        atlas = decoder!!.loadAtlas(appContext)
        val type = shownType ?: prefs.picType.get()
        val id = if (inPreview) shownId else prefs.picIds.get()
        photo = type == "myWallpaper"
        // For myWallpaper, a photo that fails to load leaves config null, which startEffects turns
        // into the no-internet state. Premium returns before startEffects and leaves the work to
        // loadPacket on later frames.
        when (type) {
            "myWallpaper" -> config = decoder!!.loadUserPhotoSprite(appContext)?.also { fitPhoto(it.background!!) }
            "premium" -> {
                packetStarted = false
                packetResult = null
                state = stateLoading
                return
            }
            // A basic picture's assets folder is its server id, the raw id plus 1000.
            else -> config = decoder!!.loadLayout(appContext, assetManager!!, id + 1000)
        }
        startEffects()
    }

    /**
     * Turns the photo a quarter when its orientation differs from the screen's, or stretches it
     * to the screen, as MyPhoto does.
     */
    private fun fitPhoto(sprite: Sprite) {
        // The test compares only which side is longer. A 300x200 photo on a 1080x2340 screen
        // differs, so the sprite takes the swapped sides 2340x1080, turns about its centre and is
        // centred at x = 540 - 1170. After the quarter turn it covers the screen. A square photo
        // counts as landscape.
        if ((sprite.width >= sprite.height) != (screenWidth >= screenHeight)) {
            sprite.setBounds(0f, 0f, screenHeight.toFloat(), screenWidth.toFloat())
            sprite.setOriginCenter()
            // Only rotation270 turns the photo the other way; every other current rotation takes
            // +90 degrees.
            sprite.rotation = if (prefs.currentRotation == prefs.rotation270) -90f else 90f
            sprite.setPosition(screenWidth * 0.5f - sprite.width * 0.5f, screenHeight * 0.5f - sprite.height * 0.5f)
        } else sprite.setBounds(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
    }

    private fun loadPacket() {
        // The indicator is drawn on every frame of this state, before and after the read has
        // started.
        loading!!.draw(batch!!)
        // Nothing starts while the preview still downloads; packetFailed is looked at only once
        // the download is no longer pending.
        if (!packetStarted && !packetPending) {
            packetStarted = true
            if (packetFailed) {
                state = stateNoInternet
                return
            }
            // The packet is decoded through Glide, which must not block the GL thread.
            val packetDecoder = decoder!!
            // Premium server ids are the raw id plus 2000.
            val id = (if (inPreview) shownId else prefs.picIds.get()) + 2000
            Thread {
                val read = packetDecoder.loadPacketLayout(appContext, id, packetFile(appContext))
                // A result from a replaced decoder is dropped here and checked again on the GL
                // side below, since a rebuild can happen between the two checks.
                if (packetDecoder === decoder) packetResult = packetDecoder to read
            }.start()
        }
        val result = packetResult
        if (result != null && result.first === decoder) {
            // Cleared before use so that one read is adopted once. A null layout from the read
            // still reaches startEffects, which shows no-internet.
            packetResult = null
            // The same decoder turns what it read into textures, here on the GL thread.
            config = result.second?.also {
                it.background = decoder!!.buildBackgroundSprite()
                it.sprites = decoder!!.createLightSprites(appContext)
            }
            startEffects()
        }
    }

    private fun startEffects() {
        // Copied to a local so the smart cast to non-null holds through all the builders below.
        val c = config
        if (c == null) {
            state = stateNoInternet
            return
        }
        // Snow is built in both modes; photo mode skips the windows, smoke, roof and tree, so
        // drawPicture's null checks pass over them.
        snow = SnowSystem(appContext, screenWidth, screenHeight, c, atlas!!, photo) {}
        if (!photo) {
            windows = c.sprites?.indices?.map { TwinkleSprite(appContext, c, it) }
            // There is one smoke puff per chimney entry, from its first two values; a null chimney
            // list leaves smoke null.
            smoke = c.chimneyPositions?.map { SmokePuff(screenWidth, screenHeight, atlas!!, it[0], it[1], c.smokeOpacity, c.smokeWH!!) }
            roof = FlashEffect(appContext, screenWidth, screenHeight, atlas!!, c)
            tree = SpriteSequence(appContext, screenWidth, screenHeight, atlas!!, c)
        }
        if (!inPreview) {
            // What Settings edits: the running picture's prefs index, photo mode, and the light
            // layers the picture has (the rule of SnowOptionsController.applyLightOptions).
            prefs.wallpaperThemeIndex = c.themeIndex
            prefs.wallpaperIsPhoto = photo
            // A layer counts as present unless its option name is the literal text "null". The
            // three names go to prefs.layerNames in the order roof, tree, windows.
            PrefsStore.isRoofLightsEnabled = c.lightOptionNames[0] != "null"
            PrefsStore.isTreeLightsEnabled = c.lightOptionNames[1] != "null"
            PrefsStore.isWindowsLightsEnabled = c.lightOptionNames[2] != "null"
            c.lightOptionNames.copyInto(prefs.layerNames, 0, 0, 3)
        }
        onLayoutRead?.invoke(c)
        state = stateRender
    }

    private fun drawPicture() {
        // One smoothed scale per frame is shared by every effect, so they all move by the same
        // amount in this frame.
        val scale = frameTimer.nextSmoothedScale()
        batch!!.begin()
        // The opaque background is drawn without blending; what follows needs it back on.
        batch!!.disableBlending()
        config!!.background!!.draw(batch)
        batch!!.enableBlending()
        windows?.let { lights ->
            lights.forEach { it.drawTwinkle(batch!!, scale) }
            // Cleared once every light has seen it.
            PrefsStore.isWindowsLightsChanged = false
        }
        smoke?.forEach { it.draw(batch!!, scale) }
        roof?.draw(batch!!, scale)
        tree?.draw(batch!!, scale)
        snow!!.draw(batch!!, scale)
        batch!!.end()
    }

    override fun render() {
        // While the screen is off, each frame sleeps 150 ms instead of drawing, as in MyPhoto.
        if (powerManager?.isInteractive == false) {
            Thread.sleep(150)
            return
        }
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Raised by "Set": the wallpaper shows the new choice.
        if (!inPreview && PrefsStore.wallpaperChosen) {
            PrefsStore.wallpaperChosen = false
            state = stateInit
        }
        // A rotation, or a size change, rebuilds everything at the new size.
        if (state == stateRender) {
            // Checked only while rendering, so an init or a packet load in progress is never
            // restarted by this.
            if (orientation!!.updateRotation()) state = stateInit
            else if (inPreview) sizeDetector.checkSizeQuick(screenHeight, screenWidth, { state = stateInit }, { state = stateInit })
            else sizeDetector.checkSize(appContext, screenHeight, screenWidth, { state = stateInit }, { state = stateInit })
        }
        when (state) {
            stateInit -> initGraphics()
            stateLoading -> loadPacket()
            stateRender -> drawPicture()
            stateNoInternet -> loading!!.drawNoInternet(batch!!)
        }
        // Runs on every frame whatever the state, with an empty callback.
        musicPlayer.update(inPreview) {}
    }

    override fun dispose() {
        disposeResources()
    }

    // Once the wallpaper is set, the system's chooser is closed.
    override fun previewStateChange(isPreview: Boolean) {
        if (!isPreview) PreviewState.scheduleClose(appContext, true)
    }

    override fun offsetChange(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {}
    override fun iconDropped(x: Int, y: Int) {}
}
