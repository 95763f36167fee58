/*
 * Simulates snowfall in four depth layers of flakes; each flake uses a randomly chosen snow frame
 * and moves at its layer's velocity plus its own sideways sway. initParticles reads the settings,
 * either per theme from the indexed preferences or, with useCustomConfig, from the MyWall
 * preferences. It then lets configure derive per-layer counts, sizes, velocities and drift, and
 * rebuilds the per-flake arrays and sprite bounds. draw reruns that setup when
 * PrefsStore.isSnowOptionsChanged is set, then moves each flake, respawns those that leave the
 * screen and draws it. The arrays indexed [layer][flake] must be rebuilt together, because draw
 * walks them by counts.
 */
package zenvedor.snowfalllivewallpaper.effects

import android.content.Context
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import zenvedor.snowfalllivewallpaper.core.PrefsStore
import zenvedor.snowfalllivewallpaper.decoders.SnowConfig
import java.util.Random
import kotlin.math.sqrt

class SnowSystem(
    cc: Context,
    private val width: Int,
    private val height: Int,
    private val config: SnowConfig,
    texAtlas: TextureAtlas,
    private val useCustomConfig: Boolean = false,
    onError: () -> Unit
) {
    private val landscape = width >= height
    /**
     * Base scale comes from the square root of screen area and is 10% lower in portrait: 1080x1920
     * gives 1440 * 1.422 * 0.9, about 1842.9. Both the size and velocity preferences are
     * multiplied by it.
     */
    private val speedScale: Float = if (landscape) {
        sqrt(width * height.toFloat()) * 1.422f
    } else {
        sqrt(width * height.toFloat()) * 1.422f * 0.9f
    }
    private val prefs = PrefsStore.get(cc)
    private var counts = IntArray(0)
    private var frameIndices = Array(0) { IntArray(0) }
    private var sizes = FloatArray(0)
    private var positions = Array(0) { Array(0) { FloatArray(0) } }
    private var sway = Array(0) { FloatArray(0) }
    private var velocities = Array(0) { FloatArray(0) }
    private val frameCount = 15
    private var leftBound = FloatArray(0)
    private var rightBound = FloatArray(0)
    private var topBound = FloatArray(0)
    private var bottomBound = FloatArray(0)
    private var speedMultipliers = FloatArray(0)
    /**
     * A new sway is drawn from nextInt(swayRange) - swayOffset, an integer range from -7% to just
     * under +7% of the height. It is then scaled by drift and the layer's speedMultipliers.
     */
    private val swayRange = (height * 0.14f).toInt()
    private val swayOffset = (height * 0.07f).toInt()
    private val random = Random()
    private val fadeEnabled = config.fadeSnow
    private val color = FloatArray(4)
    private val regions: Array<TextureRegion> = Array(frameCount) {
        texAtlas.findRegion("snow$it")
    }
    /**
     * Four layers of 15 sprites, where the inner it is the frame index. All flakes of a layer on
     * the same frame share one Sprite, which is repositioned before each draw.
     */
    private val sprites: Array<Array<Sprite>> = Array(4) { Array(frameCount) { Sprite(regions[it]) } }
    private var drift = 0f

    init {
        initParticles()
        if (height <= 0) {
            onError()
        }
    }

    /**
     * Passes the config value as this theme's default, then returns the stored value for that
     * index.
     */
    private fun readFloatSetting(
        pref: PrefsStore.FloatIndexedPref,
        defaultValue: Float,
        index: Int
    ): Float {
        pref.setDefault(defaultValue, index)
        return pref.get(index)
    }

    private fun readIntSetting(
        pref: PrefsStore.IntIndexedPref,
        defaultValue: Int,
        index: Int
    ): Int {
        pref.setDefault(defaultValue, index)
        return pref.get(index)
    }

    private fun initParticles() {
        if (useCustomConfig) {
            val intensity = prefs.snowIntensityMyWall.get()
            val direction = prefs.snowDirectionMyWall.get()
            val opacity = prefs.snowOpacityMyWall.get()
            val size = prefs.snowSizeMyWall.get() * speedScale
            val velocity = prefs.snowVelocityMyWall.get() * speedScale
            configure(intensity, direction, opacity, velocity, size, floatArrayOf(0.004f, 0.007f, 0.011f, 0.015f))
        } else {
            val intensity = readIntSetting(prefs.snowIntensity, config.snowIntensity, config.themeIndex)
            val direction = prefs.snowDirection.get(config.themeIndex)
            val opacity = readFloatSetting(prefs.snowOpacity, config.snowRGBA[3], config.themeIndex)
            val size = prefs.snowSize.get(config.themeIndex) * speedScale
            val velocity = readFloatSetting(prefs.snowVelocity, config.snowSpeed, config.themeIndex) * speedScale
            configure(intensity, direction, opacity, velocity, size, config.snowDim)
        }
        frameIndices = Array(counts.size) { layerIndex ->
            IntArray(counts[layerIndex]) { random.nextInt(frameCount) }
        }
        positions = Array(counts.size) { layerIndex ->
            Array(counts[layerIndex]) {
                floatArrayOf(
                    width * random.nextFloat(),
                    height * random.nextFloat()
                )
            }
        }
        // Per-layer sway multipliers, doubled in landscape.
        speedMultipliers = if (landscape) floatArrayOf(12f, 14f, 18f, 24f) else floatArrayOf(6f, 7f, 9f, 12f)
        for (layerIndex in 0 until 4) {
            for (textureIndex in regions.indices) {
                sprites[layerIndex][textureIndex].setBounds(
                    0f,
                    0f,
                    sizes[layerIndex],
                    sizes[layerIndex] * regions[textureIndex].regionHeight / regions[textureIndex].regionWidth
                )
                sprites[layerIndex][textureIndex].setColor(color[0], color[1], color[2], color[3])
                sprites[layerIndex][textureIndex].setOriginCenter()
            }
        }
        // Respawn limits: x may pass up to 2 sizes beyond either side, and y may fall to -size.
        leftBound = FloatArray(counts.size) { -2 * sizes[it] }
        rightBound = FloatArray(counts.size) { width + 2 * sizes[it] }
        topBound = FloatArray(counts.size) { -sizes[it] }
        bottomBound = FloatArray(counts.size) { height + sizes[it] }
        // Sway starts at 0 for every flake and is only set when the flake respawns.
        sway = Array(counts.size) { FloatArray(counts[it]) }
    }

    private fun configure(
        particleCount: Int,
        direction: Int,
        opacity: Float,
        density: Float,
        scale: Float,
        sizeRatios: FloatArray
    ) {
        // Horizontal drift for each direction preference, which must be 0 to 4; the vertical part
        // is always 1.
        val directions = arrayOf(
            floatArrayOf(-2.3f, 1f),
            floatArrayOf(-1f, 1f),
            floatArrayOf(.1f, 1f),
            floatArrayOf(1f, 1f),
            floatArrayOf(2.3f, 1f)
        )
        // Per-layer x and y speed factors: higher layers move less sideways and faster downward.
        val factors = arrayOf(
            floatArrayOf(.8f, 1f),
            floatArrayOf(.65f, 1.533f),
            floatArrayOf(.416f, 2f),
            floatArrayOf(.33f, 3.4f)
        )
        // The split is 50%, 36%, 12.7% and 1.3% with truncation, so 200 gives 100, 72, 25 and 2.
        counts = intArrayOf(
            (particleCount * .5f).toInt(),
            (particleCount * .36f).toInt(),
            (particleCount * .127f).toInt(),
            (particleCount * .013f).toInt()
        )
        floatArrayOf(1f, .98f, .945f, opacity).copyInto(color)
        // Each size is sizeRatio * (scale + k * (scale - 1)), with k rising from 0.3 to 1, so
        // later layers grow more with scale.
        sizes = floatArrayOf(
            sizeRatios[0] * (scale + 0.3f * (scale - 1f)),
            sizeRatios[1] * (scale + 0.5f * (scale - 1f)),
            sizeRatios[2] * (scale + 0.8f * (scale - 1f)),
            sizeRatios[3] * (scale + 1f * (scale - 1f))
        )
        velocities = Array(counts.size) { FloatArray(2) }
        for (layerIndex in 0 until 4) {
            // density is the velocity already scaled by speedScale. For example, 1000 with
            // direction 1 gives layer 2 a velocity of -416 in x and 2000 in y.
            velocities[layerIndex][0] = density * directions[direction][0] * factors[layerIndex][0]
            velocities[layerIndex][1] = density * directions[direction][1] * factors[layerIndex][1]
        }
        drift = 7e-4f * density
    }

    fun draw(batch: SpriteBatch, delta: Float) {
        if (PrefsStore.isSnowOptionsChanged) {
            initParticles()
            PrefsStore.isSnowOptionsChanged = false
        }
        for (layerIndex in counts.indices) {
            for (particleIndex in 0 until counts[layerIndex]) {
                // x adds the layer velocity plus this flake's sway, and y decreases by the layer's
                // vertical speed.
                positions[layerIndex][particleIndex][0] += (velocities[layerIndex][0] + sway[layerIndex][particleIndex]) * delta
                positions[layerIndex][particleIndex][1] -= velocities[layerIndex][1] * delta
                // Flakes leaving the screen are respawned on the opposite edge
                if (positions[layerIndex][particleIndex][0] > rightBound[layerIndex]) {
                    // The flake re-enters just left of the screen at a random height, with a new
                    // sway and frame.
                    positions[layerIndex][particleIndex][0] = -sizes[layerIndex]
                    positions[layerIndex][particleIndex][1] = random.nextInt(height).toFloat()
                    sway[layerIndex][particleIndex] =
                        (random.nextInt(swayRange) - swayOffset) * drift * speedMultipliers[layerIndex]
                    frameIndices[layerIndex][particleIndex] = random.nextInt(frameCount)
                }
                if (positions[layerIndex][particleIndex][0] < leftBound[layerIndex]) {
                    // The flake wraps from the left side by adding width + 2 * size.
                    positions[layerIndex][particleIndex][0] += rightBound[layerIndex]
                    positions[layerIndex][particleIndex][1] = random.nextInt(height).toFloat()
                    sway[layerIndex][particleIndex] =
                        (random.nextInt(swayRange) - swayOffset) * drift * speedMultipliers[layerIndex]
                    frameIndices[layerIndex][particleIndex] = random.nextInt(frameCount)
                }
                if (positions[layerIndex][particleIndex][1] < topBound[layerIndex]) {
                    // Falling below -size wraps the flake to the top by adding height + size, and
                    // it picks a random column.
                    positions[layerIndex][particleIndex][1] += bottomBound[layerIndex]
                    positions[layerIndex][particleIndex][0] = random.nextInt(width).toFloat()
                    sway[layerIndex][particleIndex] =
                        (random.nextInt(swayRange) - swayOffset) * drift * speedMultipliers[layerIndex]
                    frameIndices[layerIndex][particleIndex] = random.nextInt(frameCount)
                }
                if (fadeEnabled && layerIndex < 2) {
                    // With fading on, layers 0 and 1 get alpha sqrt(y / height), so a flake a
                    // quarter of the way up is at 0.5. The other layers keep the alpha set from
                    // opacity.
                    sprites[layerIndex][frameIndices[layerIndex][particleIndex]].setAlpha(
                        sqrt(positions[layerIndex][particleIndex][1] / height)
                    )
                }
                sprites[layerIndex][frameIndices[layerIndex][particleIndex]].setPosition(
                    positions[layerIndex][particleIndex][0],
                    positions[layerIndex][particleIndex][1]
                )
                sprites[layerIndex][frameIndices[layerIndex][particleIndex]].draw(batch)
            }
        }
    }
}
