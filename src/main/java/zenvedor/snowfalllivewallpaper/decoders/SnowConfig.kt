package zenvedor.snowfalllivewallpaper.decoders

import com.badlogic.gdx.graphics.g2d.Sprite
import java.util.ArrayList

/**
 * Unlike the packets, this is not Serializable and holds libGDX Sprites. Only background and
 * sprites are var, so they can be swapped after construction; every other setting stays fixed.
 */
class SnowConfig(
    val themeIndex: Int,
    var background: Sprite?,
    var sprites: ArrayList<Sprite>?,
    val lightOptionNames: Array<String>,
    val sparksTreeName: String,
    val sparksStarName: String,
    val sparksRoofName: String,
    val treePositions: Array<FloatArray>?,
    val starPositions: Array<FloatArray>?,
    val roofPositions: Array<FloatArray>?,
    val snowSpeeds: FloatArray?,
    val snowDensity: Float,
    val snowFlakeCount: Int,
    val snowDim: FloatArray,
    val snowRGBA: FloatArray,
    val enabled: Boolean,
    val speed: Float,
    val offsets: FloatArray?,
    val scaleX: Float?,
    val scaleY: Float?
)
