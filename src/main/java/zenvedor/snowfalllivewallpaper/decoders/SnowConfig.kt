/*
 * Holds one theme's scene settings: a background and sprite list, light and spark names, position
 * arrays, and snow and smoke tuning values.
 */
package zenvedor.snowfalllivewallpaper.decoders

import com.badlogic.gdx.graphics.g2d.Sprite
import java.util.ArrayList

/**
 * Only background and sprites can be reassigned after construction; the nullable position arrays,
 * dims and sizes may be absent.
 */
class SnowConfig(
    val themeIndex: Int,
    var background: Sprite?,
    var sprites: ArrayList<Sprite>?,
    val lightOptionNames: Array<String>,
    val sparksTreeName: String,
    val sparksStarName: String,
    val sparksRoofName: String,
    val chimneyPositions: Array<FloatArray>?,
    val roofSparkPositions: Array<FloatArray>?,
    val treeSparkPositions: Array<FloatArray>?,
    val starBounds: FloatArray?,
    val snowSpeed: Float,
    val snowIntensity: Int,
    val snowDim: FloatArray,
    val snowRGBA: FloatArray,
    val fadeSnow: Boolean,
    val smokeOpacity: Float,
    val smokeWH: FloatArray?,
    val roofSparkleDim: Float?,
    val treeSparkleDim: Float?
)
