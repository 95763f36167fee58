/*
 * Draws one window light sprite taken from the theme config and makes its transparency wander at
 * random each frame. refresh decides visibility from the theme's windows layer setting and picks
 * the sprite by spriteIndex. drawTwinkle re-runs refresh whenever the shared flag is set, then
 * steps alpha up or down by a random amount scaled by f.
 */
package zenvedor.snowfalllivewallpaper.effects

import android.content.Context
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import java.util.Random

class TwinkleSprite(context: Context, private val data: SnowConfig, private val spriteIndex: Int) {
    private var sprite: Sprite? = null
    private val settings: PrefsStore = PrefsStore[context]
    /**
     * Starting at 1.0 with direction 0, the first frame already exceeds 0.95 and flips to falling.
     */
    private var alpha = 1.0f
    private val random = Random()
    /**
     * 0 means alpha is rising, 1 means falling.
     */
    private var direction = 0
    private var visible: Boolean = false

    private fun refresh() {
        visible = settings.windowsLayer[data.themeIndex] && data.sprites != null
        sprite = if (!visible) null else data.sprites!![spriteIndex]
    }

    fun drawTwinkle(batch: SpriteBatch, f: Float) {
        // One instance per light: the renderer clears the flag once every light has seen it.
        if (PrefsStore.isWindowsLightsChanged) {
            refresh()
        }
        if (!visible) return
        // Alpha drifts randomly between 0.5 and 0.95
        when (direction) {
            0 -> {
                alpha += random.nextFloat() * 0.02f * f
                if (alpha > 0.95f) direction++
            }
            1 -> {
                alpha -= random.nextFloat() * 0.02f * f
                if (alpha < 0.5f) direction--
            }
        }
        sprite!!.setAlpha(alpha)
        sprite!!.draw(batch)
    }

    /**
     * Placed after the property initializers, so settings is set before refresh reads it.
     */
    init {
        refresh()
    }
}
