/*
 * Draws a loading screen and a no-internet notice centered in a width by height area with a libGDX
 * Batch. The constructor loads each texture synchronously through the AssetManager with linear
 * filtering and sizes every sprite from the geometric mean of the area's sides, so the sprites
 * scale with the screen. draw() shows the loading label with a spinning balls sprite below it;
 * drawNoInternet() shows the notice alone unless hideNoInternet was set, in which case its texture
 * is never loaded. Both methods call begin() and end() on the batch themselves, so they must not
 * be called while the batch is already drawing.
 */
package zenvedor.snowfalllivewallpaper.wallengine

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import kotlin.math.sqrt

class LoadingIndicator(
    assets: AssetManager,
    width: Float,
    height: Float,
    private val hideNoInternet: Boolean = false
) {
    private val loadingSprite: Sprite
    private val noInternetSprite: Sprite?
    private val ballsSprite: Sprite


    private fun createSprite(
        assets: AssetManager,
        path: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
    ): Sprite {
        val param = TextureLoader.TextureParameter()
        param.magFilter = Texture.TextureFilter.Linear
        param.minFilter = Texture.TextureFilter.Linear

        assets.load(path, Texture::class.java, param)
        // finishLoading blocks until the queued texture is ready, which is what lets get() succeed
        // on the very next line.
        assets.finishLoading()

        val sprite = Sprite(assets.get(path, Texture::class.java))
        sprite.setBounds(
            x - width * 0.5f,
            y - height * 0.5f,
            width, height
        )
        return sprite
    }

    init {
        val meanSide = sqrt(width * height)
        val centerX = width * 0.5f
        val centerY = height * 0.5f

        loadingSprite = createSprite(
            assets,
            "drawables/loading.png",
            centerX,
            centerY,
            meanSide * 0.45f,
            meanSide * 0.45f * 0.217f
        )

        noInternetSprite = if (hideNoInternet) null else {
            createSprite(
                assets,
                "drawables/no_internet.png",
                centerX,
                centerY,
                meanSide * 0.65f,
                meanSide * 0.65f * 0.270f
            )
        }


        ballsSprite = createSprite(
            assets,
            "drawables/loading_balls.png",
            centerX,
            centerY - meanSide * 0.25f,
            meanSide * 0.2f,
            meanSide * 0.2f * 0.256f
        )
        ballsSprite.setOriginCenter()
    }


    fun draw(batch: Batch) {
        batch.begin()
        loadingSprite.draw(batch)
        // Adds 2 degrees on each call, so the spin rate follows the frame rate (120 degrees per
        // second at 60 fps); setOriginCenter in init makes the sprite turn in place.
        ballsSprite.rotate(2f)
        ballsSprite.draw(batch)
        batch.end()
    }


    fun drawNoInternet(batch: Batch) {
        if (!hideNoInternet) {
            batch.begin()
            noInternetSprite?.draw(batch)
            batch.end()
        }
    }
}
