/*
 * Draws a set of identical sparkle sprites at fixed screen positions, plus an optional star
 * sprite, and animates their transparency through a repeating series of patterns. initialize turns
 * the config's fractional coordinates into pixel positions and per-sprite state arrays. draw
 * rebuilds that state when the shared tree-lights flag is set, then hands off to animateWave,
 * animateFade or animateDrop according to mode. These share cycleCount, index, stages and alphas,
 * and draw resets what the next pattern reads before switching mode.
 */
package zenvedor.snowfalllivewallpaper.effects

import android.content.Context
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import kotlin.math.sqrt

class SpriteSequence(context: Context, private val screenWidth: Int, private val screenHeight: Int, private val atlas: TextureAtlas, private val data: SnowConfig) {
    // Per-sprite animation stage: 0 = waiting, 1 = fading in, 2 = fading out
    private var stages: IntArray? = null
    private var alphas: FloatArray? = null
    private var positions: Array<FloatArray>? = null
    private var count = 0
    /**
     * Counts completed cycles of the current pattern: index wrapping to 0 in the waves, alpha
     * peaks in the fade, alpha troughs in the drop. draw compares it against each mode's limit.
     */
    private var cycleCount = 0
    /**
     * Sprite the wave is currently lighting; it moves one step each time that sprite finishes
     * fading in.
     */
    private var index = 0
    private var mainSprite: Sprite? = null
    private var tailSprite: Sprite? = null
    /**
     * Sub-state used only by animateFade: 0 clears stages, 1 brightens, 2 dims.
     */
    private var fadePhase = 0
    private var ready = false
    private var hasTail = false
    /**
     * Starts at 2, so the first pattern shown is the alternating fade, followed by the drop, the
     * forward wave and the backward wave.
     */
    private var mode = 2
    private val settings: PrefsStore = PrefsStore[context]

    private fun createSprite(atlas: TextureAtlas, s: String, x: Float, y: Float, width: Float, height: Float): Sprite {
        val sprite = Sprite(atlas.findRegion(s))
        sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        return sprite
    }

    /**
     * Both flags depend on the theme's tree layer setting; the star needs its bounds, the sparkles
     * need their position list. dim = sqrt(width*height) gives the same size in either
     * orientation: a 1080x1920 screen gives dim 1440, so a treeSparkleDim of 0.05 yields 72 px
     * sparkles.
     */
    private fun initialize() {
        ready = settings.treeLayer[data.themeIndex] && data.treeSparkPositions != null
        hasTail = settings.treeLayer[data.themeIndex] && data.starBounds != null
        if (ready) {
            val dim = sqrt((screenWidth * screenHeight).toFloat())
            if (hasTail) {
                tailSprite = createSprite(atlas, data.sparksStarName, data.starBounds!![0] * screenWidth, data.starBounds!![1] * screenHeight, data.starBounds!![2] * dim, data.starBounds!![3] * dim)
            }
            val subSize = dim * data.treeSparkleDim!!
            mainSprite = createSprite(atlas, data.sparksTreeName, 0.0f, 0.0f, subSize, subSize)
            count = data.treeSparkPositions!!.size
            alphas = FloatArray(count)
            stages = IntArray(count)
            positions = Array(count) { FloatArray(0) }
            // Positions are stored as the lower-left corner of each sprite
            for (i in 0 until count) {
                val entry = FloatArray(2)
                // Example: fraction 0.5 on a 1080-wide screen with 72 px sprites gives 540 - 36 =
                // 504.
                entry[0] = data.treeSparkPositions!![i][0] * screenWidth - subSize * 0.5f
                entry[1] = data.treeSparkPositions!![i][1] * screenHeight - subSize * 0.5f
                positions!![i] = entry
            }
        } else {
            tailSprite = null
            mainSprite = null
            count = 0
            alphas = null
            stages = null
            positions = null
        }
    }

    /**
     * Wraps forward; with count 4, index 3 goes to 0.
     */
    private fun nextIndex(i: Int): Int {
        return if (i == count - 1) 0 else i + 1
    }

    /**
     * Wraps backward; with count 4, index 0 goes to 3.
     */
    private fun previousIndex(i: Int): Int {
        var idx = i
        if (idx == 0) idx = count
        return idx - 1
    }

    /**
     * z picks forward or backward travel, i caps the laps and f scales each step. A sprite waiting
     * in stage 0 is armed only when it is the current index. Fading in is fast (0.3 per unit f)
     * and hands the index to the neighbour on completion, while fading out is slow (0.012), so a
     * trail of dimming sprites follows the lit one.
     */
    private fun animateWave(batch: SpriteBatch, sprite: Sprite, sprite1: Sprite?, z: Boolean, i: Int, f: Float) {
        for (i1 in 0 until count) {
            val i2 = stages!![i1]
            if (i2 != 0) {
                if (i2 != 1) {
                    if (i2 == 2) {
                        alphas!![i1] -= 0.012f * f
                        if (alphas!![i1] <= 0.02) {
                            alphas!![i1] = 0.0f
                        }
                        // Stepping from 2 to 1 skips the waiting stage, so a sprite relit on a
                        // later lap brightens from whatever alpha it has left; relighting stops
                        // once i laps are done.
                        if (i1 == index && cycleCount < i) {
                            stages!![i1]--
                        }
                    }
                } else {
                    alphas!![i1] += 0.3f * f
                    if (alphas!![i1] >= 1f) {
                        alphas!![i1] = 1.0f
                        index = if (z) {
                            nextIndex(index)
                        } else {
                            previousIndex(index)
                        }
                        // Reaching index 0 marks one full lap in either direction, which is what
                        // draw counts to leave the mode.
                        if (index == 0) {
                            cycleCount++
                        }
                        stages!![i1]++
                    }
                }
            } else if (i1 == index) {
                stages!![i1]++
            }
            sprite.setPosition(positions!![i1][0], positions!![i1][1])
            sprite.setAlpha(alphas!![i1])
            sprite.draw(batch)
        }
        if (hasTail) {
            // The star follows the last sprite, so it lights at the end of each forward lap.
            sprite1!!.setAlpha(alphas!![count - 1])
            sprite1.draw(batch)
        }
    }

    /**
     * Blinks every sparkle and the star together using only alphas[0] and stages[0]: dim,
     * brighten, dim, then loop back to brighten until i troughs are counted. After that, stage 2
     * stays put, alpha is already below 0.02, and each frame adds one to cycleCount. With i=5 and
     * draw waiting for 10, the lights stay dark for about five more frames before the sequence
     * restarts.
     */
    private fun animateDrop(batch: SpriteBatch, sprite: Sprite, sprite1: Sprite?, i: Int, f: Float) {
        when (stages!![0]) {
            0 -> {
                alphas!![0] -= f * 0.05f
                if (alphas!![0] < 0.02f) {
                    alphas!![0] = 0.0f
                    stages!![0]++
                }
            }
            1 -> {
                alphas!![0] += f * 0.05f
                if (alphas!![0] > 0.98f) {
                    alphas!![0] = 1.0f
                    stages!![0]++
                }
            }
            2 -> {
                alphas!![0] -= f * 0.05f
                if (alphas!![0] < 0.02f) {
                    alphas!![0] = 0.0f
                    cycleCount++
                    if (cycleCount < i) {
                        stages!![0]--
                    }
                }
            }
        }
        for (i2 in 0 until count) {
            sprite.setPosition(positions!![i2][0], positions!![i2][1])
            sprite.setAlpha(alphas!![0])
            sprite.draw(batch)
        }
        if (hasTail) {
            sprite1!!.setAlpha(alphas!![0])
            sprite1.draw(batch)
        }
    }

    /**
     * Uses only alphas[0]; each full brighten counts one cycle, and dimming loops back to brighten
     * while fewer than i cycles are done. Phase 0 zeroes stages so the drop pattern that follows
     * starts at its stage 0.
     */
    private fun animateFade(batch: SpriteBatch, sprite: Sprite, sprite1: Sprite?, i: Int, f: Float) {
        when (fadePhase) {
            0 -> {
                for (i1 in 0 until count) {
                    stages!![i1] = 0
                }
                fadePhase++
            }
            1 -> {
                alphas!![0] += f * 0.03f
                if (alphas!![0] >= 1f) {
                    alphas!![0] = 1.0f
                    fadePhase++
                    cycleCount++
                }
            }
            2 -> {
                alphas!![0] -= f * 0.03f
                if (alphas!![0] <= 0f) {
                    alphas!![0] = 0.0f
                    if (cycleCount < i) {
                        fadePhase--
                    }
                }
            }
        }
        // Even and odd sprites blink in opposite phase
        for (i1 in 0 until count) {
            sprite.setPosition(positions!![i1][0], positions!![i1][1])
            sprite.setAlpha(if (i1 % 2 == 0) alphas!![0] else 1 - alphas!![0])
            sprite.draw(batch)
        }
        if (hasTail) {
            sprite1!!.setAlpha(alphas!![0])
            sprite1.draw(batch)
        }
    }

    /**
     * f is passed unchanged to the active pattern as the step scale. Because cycleCount reaches 20
     * at the top of a fade, the drop pattern begins at full alpha, and its stage 0 dims it first.
     */
    fun draw(batch: SpriteBatch, f: Float) {
        if (PrefsStore.isTreeLightsChanged) {
            initialize()
            PrefsStore.isTreeLightsChanged = false
        }
        if (!ready) return
        // Cycles through forward wave, backward wave, alternating fade and common blink
        when (mode) {
            0 -> {
                animateWave(batch, mainSprite!!, tailSprite, true, 2, f)
                if (cycleCount >= 2) {
                    cycleCount = 0
                    // The backward wave starts from the last sprite, so it retraces the forward
                    // one.
                    index = count - 1
                    mode++
                }
            }
            1 -> {
                animateWave(batch, mainSprite!!, tailSprite, false, 2, f)
                if (cycleCount >= 2) {
                    cycleCount = 0
                    mode++
                }
            }
            2 -> {
                animateFade(batch, mainSprite!!, tailSprite, 20, f)
                if (cycleCount >= 20) {
                    fadePhase = 0
                    cycleCount = 0
                    mode++
                }
            }
            3 -> {
                animateDrop(batch, mainSprite!!, tailSprite, 5, f)
                if (cycleCount >= 10) {
                    // Zeroes every alpha and stage so the forward wave starts dark, with only
                    // sprite 0 able to arm.
                    for (i in 0 until count) {
                        alphas!![i] = 0.0f
                        stages!![i] = 0
                    }
                    cycleCount = 0
                    index = 0
                    mode = 0
                }
            }
        }
    }

    /**
     * Runs after all the property initializers above, so settings is already set when initialize
     * reads it.
     */
    init {
        initialize()
    }
}
