/*
 * Runs the live wallpaper end to end under Robolectric. Each test sets the prefs, starts the
 * wallpaper through Host and swaps in a GL20 proxy that records texture uploads and draw calls
 * while passing them on to GpuStandIn. It then counts the sprites drawn per texture size in one
 * frame. State kept in statics (Host, the PrefsStore flags) is put back in setUp. The expected
 * counts are traced from the layout files named in the comments. Work done on other threads, such
 * as loading the packet or the melody, is awaited by drawing frames until a condition holds.
 */
package zenvedor.snowfalllivewallpaper

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.View
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.GL20
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import zenvedor.gl.GpuStandIn
import zenvedor.server.ContentServer
import zenvedor.snowfalllivewallpaper.activities.Settings
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import zenvedor.snowfalllivewallpaper.wallengine.PictureRenderer
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The live wallpaper as the system binds it, what it draws, and what it takes from Settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWallpaperEngine::class])
class WallpaperTest {
    /**
     * This is a getter, so PrefsStore.get runs on each use; premiumPicture touches it once only to
     * create the store before it writes the packet.
     */
    private val prefs get() = PrefsStore.get(Host.context)
    /**
     * Set by start(). Tests that read the layout hook onLayoutRead on it, so start() must run
     * first.
     */
    private var renderer: PictureRenderer? = null

    /** Every texture the wallpaper uploads (by id, as "width x height") and every batch it draws (texture, sprites). */
    private val sizes = HashMap<Int, String>()
    /**
     * Each entry is one glDrawElements call: the size of the texture bound at that moment and its
     * sprite count. The size is null when that texture was uploaded before recording began.
     */
    private val draws = ArrayList<Pair<String?, Int>>()
    /**
     * The texture id last given to glBindTexture; uploads and draws are filed under it.
     */
    private var bound = 0
    /**
     * A java.lang.reflect.Proxy catches every GL20 method without writing them out. For
     * glBindTexture, args[1] is the texture id; for glTexImage2D, args[3] and args[4] are the
     * width and height; for glDrawElements, args[1] is the index count, so 36 indices count as 6
     * sprites.
     */
    private val gl = Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, m, args ->
        when (m.name) {
            "glBindTexture" -> bound = args[1] as Int
            "glTexImage2D" -> sizes[bound] = "${args[3]}x${args[4]}"
            // A sprite is two triangles, six indices.
            "glDrawElements" -> draws.add(sizes[bound] to args[1] as Int / 6)
        }
        m.invoke(GpuStandIn.gl, *(args ?: arrayOf()))
    } as GL20

    @Before
    fun setUp() {
        // Host and PrefsStore keep their state in statics across tests, so it is reset before each
        // one. wallpaperChosen is lowered because a raised flag makes the next frame reload the
        // chosen picture.
        Host.reset()
        Host.lowerSettingsFlags()
        PrefsStore.wallpaperChosen = false
    }

    @After
    fun tearDown() = ContentServer.stop()

    /** The wallpaper bound and shown; its GL calls go through the recorder above. */
    private fun start() {
        renderer = Host.startWallpaper(0)
        (Gdx.graphics as AndroidGraphics).setGL20(gl)
    }

    /** One frame drawn: sprites per texture size. */
    private fun frame(): Map<String?, Int> {
        draws.clear()
        Host.drawFrames(1)
        // Only this frame's draws count. Batches with the same texture size are summed, so draws
        // ("128x64", 10) and ("128x64", 7) give "128x64" to 17.
        return draws.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
    }

    /** Lets frames come, a few ms apart, until [done] (the packet and the melody load on threads of their own). */
    private fun framesUntil(done: (Map<String?, Int>) -> Boolean): Map<String?, Int> {
        // Draws up to 200 frames with a 10 ms real sleep after each, so it tries for at least two
        // seconds. The first frame that satisfies done is returned.
        repeat(200) { frame().let { if (done(it)) return it }; Thread.sleep(10) }
        // The message shows the draws of the last frame tried.
        throw AssertionError("not reached: $draws")
    }

    /** Settings as the system's chooser opens it over the running wallpaper, with [section] opened by its header. */
    private fun settings(section: Int): Settings {
        // setup() takes the activity through create, start and resume before its views are looked
        // up.
        val a = Robolectric.buildActivity(Settings::class.java).setup().get()
        // Its headers take no click within 500 ms of the clock's start.
        Host.settle(600)
        a.findViewById<View>(section).performClick()
        Host.settle(500)
        return a
    }

    private fun basicPicture(id: Int) {
        // Both prefs are set before start(), so the wallpaper begins on this built-in picture. As
        // the tests below check, picIds 0 gives theme 1000 and 1 gives 1001.
        prefs.picType.set("basic"); prefs.picIds.set(id)
    }

    /** The wallpaper started on picture 0; the media players it makes, as it makes them. */
    private fun startWithMusic(): List<MediaPlayer> {
        // The list is safe across threads because players may be created on the music's own thread
        // while the test reads the list.
        val players = CopyOnWriteArrayList<MediaPlayer>()
        // Robolectric calls this for every MediaPlayer created, so players holds them in the order
        // they were made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        basicPicture(0)
        start()
        return players
    }

    @Test
    fun builtInPictureIsDrawnWithEveryEffectOfItsLayout() {
        basicPicture(0)
        start()
        // This first frame is dropped; the counts are taken from a later one.
        frame()
        // What Settings reads: the picture's prefs index, not photo mode, the light layers it has and their names.
        assertEquals(1000, prefs.wallpaperThemeIndex)
        assertFalse(prefs.wallpaperIsPhoto)
        assertTrue(PrefsStore.isRoofLightsEnabled && PrefsStore.isTreeLightsEnabled && PrefsStore.isWindowsLightsEnabled)
        assertEquals(listOf("Glow", "Decor", "Windows"), prefs.layerNames.toList())
        // assets/1000/p.txt: the picture, its two window lights, then on the atlas 2 chimneys of 4 puffs, 5 roof
        // sparks, 4 tree sparks and the star, and its 400 flakes in four layers (200 + 144 + 50 + 5).
        assertEquals(mapOf(picture to 1, "8x8" to 2, atlas to 2 * 4 + 5 + 4 + 1 + 399), frame())
    }

    @Test
    fun setReloadsTheChosenPictureAndPublishesOnlyTheLightsItHas() {
        basicPicture(0)
        start()
        frame()
        // "Set" in the preview of picture 1001, whose layout has roof sparks only ("Decor, null, null").
        prefs.picIds.set(1)
        // Raising the flag, as Set does, makes the next frame read picIds again and reload the
        // picture.
        PrefsStore.wallpaperChosen = true
        frame()
        // The atlas count expected below is 4 + 3 + 599 = 606: one chimney's 4 puffs, 3 roof
        // sparks and the flakes.
        assertEquals(1001, prefs.wallpaperThemeIndex)
        assertTrue(PrefsStore.isRoofLightsEnabled)
        assertFalse(PrefsStore.isTreeLightsEnabled || PrefsStore.isWindowsLightsEnabled)
        // 1 chimney, 3 roof sparks, 600 flakes (300 + 216 + 76 + 7).
        assertEquals(mapOf(picture to 1, atlas to 4 + 3 + 599), frame())
    }

    @Test
    fun photoModeDrawsThePhotoTurnedToTheScreenWithItsOwnSnow() {
        // The bitmap is 40 wide and 30 high, so it is a landscape photo; that is what causes the
        // quarter turn asserted below.
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(Host.context.filesDir, "myPhoto0.png").outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Photo mode reads myPhoto0.png from filesDir and takes the MyWall snow amount, not the
        // picture's.
        prefs.picType.set("myWallpaper")
        prefs.snowIntensityMyWall.set(100)
        start()
        var read: SnowConfig? = null
        // The hook is set before the frame, so the layout read during that frame is caught.
        renderer!!.onLayoutRead = { read = it }
        frame()
        assertTrue(prefs.wallpaperIsPhoto)
        assertFalse(PrefsStore.isRoofLightsEnabled || PrefsStore.isTreeLightsEnabled || PrefsStore.isWindowsLightsEnabled)
        // The photo and the MyWall snow (100 flakes: 50 + 36 + 12 + 1), no lights or smoke.
        assertEquals(mapOf("40x30" to 1, atlas to 99), frame())
        // A landscape photo on a portrait screen is turned a quarter and fills it.
        val sprite = read!!.background!!
        // Before the turn the sprite is 1920 wide and 1080 high, so after 90 degrees it covers a
        // portrait 1080x1920 screen.
        assertEquals(listOf(90f, 1920f, 1080f), listOf(sprite.rotation, sprite.width, sprite.height))
    }

    @Test
    fun changesMadeInSettingsAreSeenOnTheNextFrame() {
        basicPicture(0)
        start()
        frame()
        val a = settings(ViewIds.snowOptions)
        // The snow amount slider pulled to its least, 70 flakes (35 + 25 + 8 + 0).
        Host.tap(a.findViewById(ViewIds.snowIntensity), 0f)
        Host.settle(600)
        a.findViewById<View>(ViewIds.lightsOptions).performClick()
        Host.settle(500)
        // With tree and window lights off, the atlas keeps 2 * 4 + 5 smoke and roof sprites plus
        // 68 flakes, 81 in all.
        Host.tap(a.findViewById(ViewIds.treeLights))
        Host.tap(a.findViewById(ViewIds.windowsLights))
        // No tree sparks or star, no window lights; smoke and roof sparks stay.
        assertEquals(mapOf(picture to 1, atlas to 2 * 4 + 5 + 68), frame())
        // Drawing the frame consumed the change flags that Settings raised, so all of them are
        // lowered again.
        assertFalse(PrefsStore.isSnowOptionsChanged || PrefsStore.isTreeLightsChanged || PrefsStore.isWindowsLightsChanged)
    }

    @Test
    fun aMelodyChangeRestartsTheMusicAndMelodyZeroStopsIt() {
        val players = startWithMusic()
        // The melody loads on another thread, so frames are drawn until a player exists and plays.
        framesUntil { players.isNotEmpty() && players.last().isPlaying }
        val first = players.single()
        assertTrue(first.isLooping)
        val a = settings(ViewIds.soundOptions)
        Host.tap(a.findViewById(ViewIds.melody3))
        // Picking melody 3 makes a second player. The first has reached END, so it was released,
        // not just paused.
        framesUntil { players.size == 2 && players[1].isPlaying }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)

        Host.tap(a.findViewById(ViewIds.melody0))
        // Melody 0 makes no new player: after five frames there are still two, and the second has
        // ended.
        repeat(5) { frame() }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
        assertEquals(2, players.size)
    }

    @Test
    fun musicPausesWhenFramesStopAndPlaysWhenTheyComeBack() {
        val players = startWithMusic()
        framesUntil { players.isNotEmpty() && players[0].isPlaying }
        // No frame for a second of the app's clock; the music's watch thread looks every 250 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val waited = System.currentTimeMillis()
        // The watch thread pauses the player on its own, so the test polls every 20 ms for up to 2
        // s of real time.
        while (players[0].isPlaying && System.currentTimeMillis() - waited < 2000) Thread.sleep(20)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players[0]).state)
        // Drawing again resumes the same player; no third player is made.
        framesUntil { players[0].isPlaying }
        assertEquals(1, players.size)
    }

    @Test
    fun aTurnOrASizeChangeRebuildsThePictureAtTheNewSize() {
        basicPicture(0)
        start()
        var read: SnowConfig? = null
        renderer!!.onLayoutRead = { read = it }
        frame()
        fun drawnSize() = read!!.background!!.let { listOf(it.width, it.height) }
        val graphics = Gdx.graphics as AndroidGraphics
        // Turned to landscape: Android's GL thread is given the surface's new size; the next frame rebuilds.
        graphics.onSurfaceChanged(GpuStandIn.gl10, 1920, 1080)
        frame()
        // The landscape image (l.jpg, 160x90) over the whole screen, with every effect of l.txt.
        assertEquals(mapOf("160x90" to 1, "8x8" to 2, atlas to 2 * 4 + 5 + 4 + 1 + 399), frame())
        assertEquals(listOf(1920f, 1080f), drawnSize())
        // A size change that is no turn is taken once it has lasted half a second.
        graphics.onSurfaceChanged(GpuStandIn.gl10, 1920, 800)
        // The app's clock has not moved, so these three frames still draw at 1920x1080.
        repeat(3) { frame() }
        assertEquals(listOf(1920f, 1080f), drawnSize())
        // 600 ms is past the 500 ms wait, so the next frame rebuilds at 1920x800.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        frame()
        assertEquals(listOf(1920f, 800f), drawnSize())
    }

    @Test
    fun aScreenTurnedOffDrawsNothingAndSleepsUntilItIsBackOn() {
        basicPicture(0)
        start()
        frame()
        val drawn = frame()
        assertEquals(1, drawn[picture])
        // The PowerManager shadow lets the test switch isInteractive, which the wallpaper checks
        // on each frame.
        val power = shadowOf(Host.context.getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        // Each frame sleeps 150 ms instead, as MyPhoto does.
        val before = System.nanoTime()
        assertEquals(emptyMap<String?, Int>(), frame())
        // 150_000_000 ns is the 150 ms sleep, timed on the real clock.
        assertTrue(System.nanoTime() - before >= 150_000_000)
        power.setIsInteractive(true)
        // Once the screen is back on, the frame is the same as before it went off.
        assertEquals(drawn, frame())
    }

    /** Frames from the start until the premium packet's loading indicator (loading.png, 128x28) is gone. */
    private fun premiumPicture(packet: ByteArray): Map<String?, Int> {
        prefs // made first: its first-run clean-up deletes the packet file
        // packetFile gives the path the premium picture is read from; the bytes go there as the
        // preview would save them.
        PictureRenderer.packetFile(Host.context).writeBytes(packet)
        prefs.picType.set("premium"); prefs.picIds.set(0)
        start()
        // While the packet loads on its own thread, the first non-empty frame shows only the
        // loading image and one 128x33 texture.
        assertEquals(mapOf("128x28" to 1, "128x33" to 1), framesUntil { it.isNotEmpty() })
        // Frames go on until the loading image is gone, and that frame is returned whatever it
        // shows.
        return framesUntil { "128x28" !in it }
    }

    @Test
    fun premiumPacketSavedByThePreviewIsDrawnWithItsLights() {
        // The packet as the content server serves picture 2000 to the preview.
        val packet = URL(Host.startServer() + "appsData/snowfall/items/v0/pics/2000.jpg").readBytes()
        premiumPicture(packet)
        assertEquals(2000, prefs.wallpaperThemeIndex)
        // The packet's picture and its two lights; the same effects as the built-in picture it copies.
        assertEquals(mapOf("72x128" to 1, "16x16" to 2, atlas to 2 * 4 + 5 + 4 + 1 + 399), frame())
    }

    @Test
    fun unreadablePacketShowsTheNoInternetImage() {
        // Only the no-internet image (no_internet.png, 128x35), frame after frame.
        assertEquals(mapOf("128x35" to 1), premiumPicture("not a packet".toByteArray()))
        // The no-internet image stays on later frames; no other picture is drawn in its place.
        assertEquals(mapOf("128x35" to 1), frame())
    }

    private companion object {
        /** The sprite atlas page (assets/spr) and the built-in pictures' portrait image. */
        const val atlas = "128x64"
        const val picture = "90x160"
    }
}
