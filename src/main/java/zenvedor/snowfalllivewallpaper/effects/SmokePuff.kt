/*
 * Draws a smoke plume as four copies of one sprite that grow from nothing, rise and fade. The
 * copies are staggered a quarter of the way apart in scale, so one restarts while the others
 * continue. Sizes and positions come from normalized inputs scaled by the square root of screen
 * area, and draw advances and renders all four each frame.
 */
package zenvedor.snowfalllivewallpaper.effects

import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import kotlin.math.sqrt

class SmokePuff(
    width: Int,
    height: Int,
    atlas: TextureAtlas,
    x: Float,
    y: Float,
    private val alpha: Float,
    smokeWH: FloatArray
) {
    private val unit: Float = sqrt(width * height.toFloat())
    private val offsets = FloatArray(4)
    private val scales = floatArrayOf(0f, 0.25f, 0.5f, 0.75f)
    private val sprite: Sprite = createSprite(atlas, smokeWH[0] * unit, smokeWH[1] * unit)
    private val originX: Float = x * width - sprite.width * 0.5f
    private val originY: Float = y * height - sprite.height * 0.5f
    private val growthRate: Float = unit * 0.00025f
    private var growth = 0f

    init {
        sprite.setOriginCenter()
        for (i in offsets.indices) {
            offsets[i] = i * unit * 0.03f
        }
    }

    private fun createSprite(atlas: TextureAtlas, spriteWidth: Float, spriteHeight: Float): Sprite {
        val sprite = Sprite(atlas.findRegion("smoke"))
        sprite.setBounds(-spriteWidth * 0.5f, -spriteHeight * 0.5f, spriteWidth, spriteHeight)
        return sprite
    }

    fun draw(batch: SpriteBatch, delta: Float) {
        growth = growthRate * delta
        for (i in offsets.indices) {
            sprite.setPosition(originX, originY + offsets[i])
            offsets[i] += growth
            // This adds 0.00225 per delta unit whatever the screen size, so a puff grows from 0 to
            // 0.995 in about 442 units while its alpha, alpha * (1 - scale), falls toward 0.
            scales[i] += growth * 9f / unit
            sprite.setScale(scales[i], scales[i])
            // A puff that has fully grown restarts at the origin
            if (scales[i] > 0.995f) {
                offsets[i] = 0f
                scales[i] = 0f
                sprite.setAlpha(0f)
            } else {
                sprite.setAlpha(alpha * (1f - scales[i]))
            }
            sprite.draw(batch)
        }
    }
}
