/*
 * Hosts a libGDX PictureRenderer inside a rounded card, binds the snow and light option controls
 * once the renderer has read the picture's layout, and, for premium pictures, downloads the
 * picture file before it can be drawn. The renderer's onLayoutRead callback is posted to the UI
 * thread before it reaches the SnowOptionsController. Pressing Set writes the choice into
 * PrefsStore and opens the system wallpaper chooser. Going back or pausing closes the preview
 * through PreviewState.
 */
package zenvedor.snowfalllivewallpaper.activities

import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import zenvedor.snowfalllivewallpaper.R
import zenvedor.snowfalllivewallpaper.ViewIds
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.core.PreviewState
import zenvedor.snowfalllivewallpaper.core.RequestManager
import zenvedor.snowfalllivewallpaper.customs.CardRelativeLayout
import zenvedor.snowfalllivewallpaper.customs.GenericView
import zenvedor.snowfalllivewallpaper.mywallpaper.openWallpaperChooser
import zenvedor.snowfalllivewallpaper.mywallpaper.scaleByScreenSize
import zenvedor.snowfalllivewallpaper.wallengine.PatchedAndroidApplication
import zenvedor.snowfalllivewallpaper.wallengine.PictureRenderer

/**
 * One picture of the grid drawn with its snow and lights, with its options; "Set" makes it the
 * live wallpaper. Built like MyPhoto. Extras: picType ("basic" or "premium"), the raw picID, name.
 */
class ShowPreview : PatchedAndroidApplication() {
    private lateinit var prefs: PrefsStore
    private lateinit var picType: String
    private var picId = 0

    /**
     * True as soon as finishing has been requested, not only once the activity is destroyed.
     */
    fun isPreviewClosed() = isFinishing || isDestroyed

    /**
     * Passes the current display's height and width in pixels to scaleByScreenSize together with
     * size, so the radius grows with the screen.
     */
    fun cornerRadius(size: Float) =
        scaleByScreenSize(resources.displayMetrics.heightPixels.toFloat(), resources.displayMetrics.widthPixels.toFloat(), size)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records in PreviewState that the latest preview is not the photo one.
        PreviewState.lastPreviewIsPhoto = false
        prefs = PrefsStore.get(applicationContext)
        // picType is required, and a missing extra throws here; a missing picID falls back to 0.
        picType = intent.getStringExtra("picType")!!
        picId = intent.getIntExtra("picID", 0)
        setContentView(R.layout.activity_show_preview)

        // The controller is created before the renderer so the layout callback can capture it; the
        // options stay unbound until the renderer reports the layout.
        val controller = SnowOptionsController(this)
        val renderer = PictureRenderer(this, picType, picId)
        renderer.onLayoutRead = { config ->
            runOnUiThread {
                controller.applyLightOptions(config)
                controller.bindSnowOptions(config.themeIndex)
            }
        }
        // Runs before initializeForView, so packetPending is already true when the GL view is
        // created.
        if (picType == "premium") downloadPacket(renderer)

        val config = AndroidApplicationConfiguration()
        config.useAccelerometer = false
        config.useGyroscope = false
        val glView = initializeForView(renderer, config)
        // The GL view fills the card completely; PreviewLayoutRunnable receives it below.
        glView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The card keeps the real display's aspect, as in MyPhoto.
        val metrics = DisplayMetrics()
        // getRealMetrics includes the system bars, so the ratio is the full screen's height over
        // its width; for example, 2400 by 1080 gives about 2.22.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val card = findViewById<CardRelativeLayout>(ViewIds.showPreviewCard)
        // Posted to the card's message queue, so it runs after the card is attached, not during
        // onCreate.
        card.post(PreviewLayoutRunnable(card, this, metrics.heightPixels.toFloat() / metrics.widthPixels, glView))

        val setButton = findViewById<GenericView>(R.id.showPreviewSet)
        // onToggle turns the button straight back off with setStateOn(false); the wallpaper itself
        // is set from onStateChanged.
        setButton.setListener(object : GenericView.OnToggleListener {
            override fun onToggle() {
                setButton.setStateOn(false)
            }

            override fun onStateChanged(on: Boolean) {
                setWallpaper()
            }
        })
        PreviewState.previewOpen = false
    }

    /**
     * Fetches the premium packet into the file the renderer, and later the wallpaper, reads. The
     * renderer shows the loading indicator until then, or the no-internet image if it fails.
     */
    private fun downloadPacket(renderer: PictureRenderer) {
        renderer.packetPending = true
        // Worked example: picId 5 gives fileId "2005"; if the stored link is a single space, the
        // URL becomes serverPicPath followed by 2005.jpg.
        val fileId = (picId + 2000).toString()
        val link = if (prefs.getPicLink(fileId) != " ") prefs.getPicLink(fileId) else prefs.serverPicPath.get() + fileId + ".jpg"
        RequestManager.getInstance(this).addToRequestQueue(PacketRequest(link, {
            // The bytes are written before packetPending is cleared, so the renderer never sees
            // the flag off while the file is still unwritten; the link is saved under fileId for
            // the next open.
            PictureRenderer.packetFile(this).writeBytes(it)
            prefs.savePicLink(fileId, link)
            renderer.packetPending = false
        }, {
            // packetFailed is set before packetPending is cleared, so the renderer never sees both
            // flags off after a failure.
            renderer.packetFailed = true
            renderer.packetPending = false
        }))
    }

    /**
     * Volley GET request that returns the raw response body unchanged, with a cache entry built
     * from the response headers, so the picture bytes are never decoded as text.
     */
    private class PacketRequest(url: String, private val listener: Response.Listener<ByteArray>, errorListener: Response.ErrorListener) :
        Request<ByteArray>(Request.Method.GET, url, errorListener) {
        override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
            Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

        override fun deliverResponse(response: ByteArray) = listener.onResponse(response)
    }

    // What the wallpaper shows; PreviewState.launchPreview reopens this preview after the chooser.
    private fun setWallpaper() {
        // Writes the type and id that the wallpaper reads, marks the rating offer and the chosen
        // flag, and then reads the name extra, which throws if it is missing.
        prefs.picType.set(picType)
        prefs.picIds.set(picId)
        prefs.offerRatingOnExit = true
        PrefsStore.wallpaperChosen = true
        PreviewState.pendingPreview = Triple(picId, picType, intent.getStringExtra("name")!!)
        setResult(RESULT_OK)
        openWallpaperChooser(this)
    }

    override fun onBackPressed() {
        // The result is OK on back as well; finishPreview runs with true before the default back
        // handling finishes the activity.
        setResult(RESULT_OK)
        PreviewState.finishPreview(this, true)
        super.onBackPressed()
    }

    override fun onPause() {
        // A pause caused by a configuration change, such as a rotation, does not close the
        // preview.
        super.onPause()
        // Closed when the chooser covers it, so the wallpaper does not draw beside it.
        if (!isChangingConfigurations) PreviewState.finishPreview(this)
    }
}
