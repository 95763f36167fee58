/*
 * Draws roof sparks at fixed normalized points in a looping three-phase sequence that draw
 * advances each frame: a chase that lights sparks one after another, a shared fade-out, then
 * alternating blinking of even and odd sparks. One Sprite is reused for every spark; just before
 * each draw it is moved to that spark's position and given its alpha from alphas. initialize
 * builds or clears all per-spark arrays, and it runs again whenever PrefsStore.isRoofLightsChanged
 * is set.
 */
package zenvedor.snowfalllivewallpaper.effects

import android.content.Context
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import kotlin.math.sqrt

/**
 * Lights the sprites at config.roofSparkPositions in a repeating three-phase loop: lit one after
 * another, faded out together, then blinked in alternating pairs.
 */
class FlashEffect(
    context: Context,
    private val width: Int,
    private val height: Int,
    private val atlas: TextureAtlas,
    private val config: SnowConfig
) {
    /**
     * False when the roof layer is off for this theme or there are no spark positions, and draw
     * then renders nothing.
     */
    private var ready = false
    private val prefs = PrefsStore.get(context)
    private var sprite: Sprite? = null
    private var count = 0
    private var positions: Array<FloatArray>? = null
    private var alphas: FloatArray? = null
    /**
     * Phase 0 per-spark state: 0 is waiting, 1 is fading in, and 2 is lit and slowly fading.
     */
    private var stages: IntArray? = null
    private var phase = 0
    private var timer = 0f
    private var cycles = 0
    private var index = 0
    private var subPhase = 0

    init {
        initialize()
    }

    private fun initialize() {
        val enabled = prefs.roofLayer.get(config.themeIndex) && config.roofSparkPositions != null
        ready = enabled
        if (ready) {
            sprite = Sprite(atlas.findRegion(config.sparksRoofName))
            // Size follows the square root of screen area: 1080x1920 gives 1440, so a
            // roofSparkleDim of 0.02 makes a 28.8 px square.
            val base = sqrt((width * height).toFloat())
            val scale = config.roofSparkleDim!! * base
            sprite!!.setBounds(0f, 0f, scale, scale)
            val sparkPositions = config.roofSparkPositions!!
            count = sparkPositions.size
            alphas = FloatArray(count)
            stages = IntArray(count)
            // Each position is offset by half the sprite size so the spark is centered on its
            // point.
            positions = Array(count) { i ->
                floatArrayOf(
                    sparkPositions[i][0] * width - 0.5f * scale,
                    sparkPositions[i][1] * height - 0.5f * scale
                )
            }
        } else {
            sprite = null
            count = 0
            alphas = null
            stages = null
            positions = null
        }
    }

    // Phase 0: sprites light up one after another, 1: all fade out, 2: alternating blink
    fun draw(batch: SpriteBatch, delta: Float) {
        if (PrefsStore.isRoofLightsChanged) {
            // Only the arrays are rebuilt; phase, timer, cycles and index keep their values.
            initialize()
            PrefsStore.isRoofLightsChanged = false
        }
        if (!ready) return

        when (phase) {
            0 -> {
                updateParticles(batch, 2, delta)
                if (cycles >= 1) {
                    cycles = 0
                    index = 0
                    phase++
                }
            }
            1 -> {
                for (i in 0 until count) {
                    // The step is fixed per frame and not scaled by delta, so a fully lit spark is
                    // dark after 20 frames. The phase advances once the last spark reaches 0.
                    alphas!![i] -= 0.05f
                    if (alphas!![i] <= 0) {
                        alphas!![i] = 0f
                        if (i == count - 1) {
                            phase++
                            timer = 0f
                        }
                    }
                    sprite!!.setPosition(positions!![i][0], positions!![i][1])
                    sprite!!.setAlpha(alphas!![i])
                    sprite!!.draw(batch)
                }
            }
            2 -> {
                animateBurst(batch, delta)
                // After 40 blink peaks the timer ramps down over 40 frames. Then all sparks are
                // reset and phase 0 starts again.
                if (cycles >= 40) {
                    timer -= 0.025f
                    if (timer <= 0) {
                        timer = 0f
                        subPhase = 0
                        cycles = 0
                        phase = 0
                        for (i in 0 until count) {
                            alphas!![i] = 0f
                            stages!![i] = 0
                        }
                    }
                } else {
                    timer += 0.05f
                    if (timer >= 1) timer = 1f
                }
            }
        }
    }

    private fun nextIndex(i: Int): Int {
        return if (i == count - 1) 0 else i + 1
    }

    /**
     * The spark at index fades in by 0.26 per delta unit and then passes the turn on, and wrapping
     * back to spark 0 counts a cycle. Lit sparks fade slowly during the first pass, and later only
     * if they come after index. A lit spark returns to fading in when the turn reaches it again
     * while cycles is under maxCycles.
     */
    private fun updateParticles(batch: SpriteBatch, maxCycles: Int, delta: Float) {
        for (i in 0 until count) {
            when (stages!![i]) {
                0 -> if (i == index) stages!![i]++
                1 -> {
                    alphas!![i] += 0.26f * delta
                    if (alphas!![i] >= 1) {
                        alphas!![i] = 1f
                        index = nextIndex(index)
                        if (index == 0) cycles++
                        stages!![i]++
                    }
                }
                2 -> {
                    if (cycles == 0 || i > index) {
                        alphas!![i] -= 0.006f * delta
                    }
                    if (alphas!![i] <= 0.02) alphas!![i] = 0f
                    if (i == index && cycles < maxCycles) stages!![i]--
                }
            }
            sprite!!.setPosition(positions!![i][0], positions!![i][1])
            sprite!!.setAlpha(alphas!![i])
            sprite!!.draw(batch)
        }
    }

    private fun animateBurst(batch: SpriteBatch, delta: Float) {
        when (subPhase) {
            0 -> {
                for (i in 0 until count) stages!![i] = 0
                subPhase++
            }
            1 -> {
                alphas!![0] += delta * 0.03f
                if (alphas!![0] >= 1) {
                    alphas!![0] = 1f
                    subPhase++
                    cycles++
                }
            }
            2 -> {
                alphas!![0] -= delta * 0.03f
                if (alphas!![0] <= 0) {
                    alphas!![0] = 0f
                    subPhase--
                }
            }
        }
        for (i in 0 until count) {
            sprite!!.setPosition(positions!![i][0], positions!![i][1])
            // Even sparks take alphas[0] and odd ones take 1 minus it, so the two sets alternate.
            // Coming from phase 1 with alphas[0] at 0, the odd sparks start lit. While timer is
            // below 1, it scales the result down.
            if (timer < 1) {
                sprite!!.setAlpha(
                    timer * (if (i % 2 == 0) alphas!![0] else 1 - alphas!![0])
                )
            } else {
                sprite!!.setAlpha(if (i % 2 == 0) alphas!![0] else 1 - alphas!![0])
            }
            sprite!!.draw(batch)
        }
    }
}
