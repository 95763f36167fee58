/*
 * A button-like sprite that tests touches against its area and plays a short shrink-then-restore
 * press animation. The constructor uses a given texture or loads texturePath synchronously,
 * centers the sprite at (x, y) and builds bounds in y-down screen coordinates by flipping its y
 * against the screen height. onTouch restarts the animation at stage 0 on a hit, and each draw()
 * advances it: the first draw scales to targetScale, and a later draw made more than 60 ms of
 * uptime afterwards restores scale 1.
 */
package zenvedor.snowfalllivewallpaper.wallengine

import android.os.SystemClock
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle

class TouchSprite(
    assets: AssetManager,
    texturePath: String? = null,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    private val targetScale: Float = 0.7f,
    texture: Texture? = null,
) {

    private val sprite: Sprite
    private val bounds : Rectangle
    private var touched = false
    private var startTime = 0L
    private var stage = 0
    var pressed = false

    private var screenHeight = 0f

    init {
        screenHeight = Gdx.graphics.height.toFloat()

        sprite = if (texture == null) {
            assets.load(texturePath, Texture::class.java)
            assets.finishLoading()
            assets.get(texturePath, Texture::class.java).also { texture ->
                texture.setFilter(
                    Texture.TextureFilter.Linear,
                    Texture.TextureFilter.Linear
                )
            }
                .let(::Sprite)
        } else {
            Sprite(texture)
        }
        sprite.setBounds(
            x - width * .5f,
            y - height * .5f,
            width, height
        )
        sprite.setOrigin(sprite.width * .5f, sprite.height * .5f)
        // The sprite lies in y-up coordinates while touches are y-down, so the top edge is
        // flipped: with screenHeight 1920, y 100 and height 200, bounds start at 1920 - 100 - 200
        // = 1620.
        bounds = Rectangle(
            sprite.x, screenHeight - sprite.y - sprite.height, sprite.width, sprite.height
        )
    }

    fun onTouch(x : Int, y : Int) : Boolean {
        touched = bounds.contains(x.toFloat(), y.toFloat())
        if (touched) {
            stage = 0
        }
        return touched
    }

    fun dispose() {
        sprite.texture.dispose()
    }

    private fun updatePress() {

        when (stage) {
            0 -> {
                sprite.setScale(targetScale)
                startTime = SystemClock.uptimeMillis()
                stage++
            }

            1 -> {
                if (SystemClock.uptimeMillis() > startTime + 60) {
                    sprite.setScale(1f)
                    touched = false
                    stage++
                }
            }

        }
    }

    fun draw(batch: SpriteBatch, alpha : Float? = null) {
        updatePress()
        if (alpha != null) {
            sprite.setAlpha(alpha)
        }
        sprite.draw(batch)
    }

}
