/*
 * Turns wallpaper scene data into libGDX sprites and SnowConfig objects from three sources: asset
 * folders keyed by a layout id, serialized Packet files, and a photo in the app's files directory.
 * Orientation is fixed by the width and height given at construction, with landscape whenever
 * width >= height. The Packet path has two phases. loadPacketLayout decodes the background into
 * the bitmap field, writes light images to temporary PNGs and stores the light rows. Afterwards
 * buildBackgroundSprite and createLightSprites turn that state into sprites, and they create GL
 * textures, so they need a current GL context. Most public methods lock on the instance, so the
 * two phases never interleave.
 */
package zenvedor.snowfalllivewallpaper.decoders

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zenvedor.snowfalllivewallpaper.core.BitmapFileStore
import org.json.JSONObject
import java.io.File
import java.io.ObjectInputStream

/**
 * width and height set the orientation and are also the scale that every fractional layout
 * coordinate is multiplied by.
 */
class SnowfallDecoder(private val width: Int, private val height: Int) {
    /**
     * Writes the files that libGDX local file handles read back later in this class.
     */
    private val tempFiles = BitmapFileStore()
    /**
     * Rows of four fractions (centre x, centre y, width, height) set by loadPacketLayout and read
     * by createLightSprites. Null means the layout has no lights.
     */
    private var lights: Array<FloatArray>? = null
    /**
     * Decoded packet background, held between loadPacketLayout and buildBackgroundSprite.
     */
    private var bitmap: Bitmap? = null
    private var atlasLoading = false

    /**
     * Reads a PacketAtlas from the asset "spr" and writes its PNG and atlas text to local files.
     * It then builds a TextureAtlas from those files and blanks the PNG again. A call that finds
     * atlasLoading set clears it and returns null, and any failure also gives null.
     */
    fun loadAtlas(context: Context): TextureAtlas? = synchronized(this) {
        if (atlasLoading) {
            atlasLoading = false
            return null
        }
        return try {
            atlasLoading = true
            val packetAtlas = loadPacketAtlas(context, "spr") ?: return null
            val png = packetAtlas.png!!
            // The PNG must be saved under the page name written in the atlas text, because
            // TextureAtlas resolves page images relative to the .atlas file.
            tempFiles.saveBitmapAsPng(context, png, "sprites.png") ?: return null
            val atlasContent = packetAtlas.atlas!!
            val modifiedAtlas = atlasContent.replace("sprites.png", "sprites.png", ignoreCase = false)
            tempFiles.writeTextFile(context, modifiedAtlas, "sprites.atlas") ?: return null
            // TextureAtlas loads its page textures in the constructor, so the PNG on disk is no
            // longer needed once this line returns.
            val atlas = TextureAtlas(Gdx.files.local("sprites.atlas"))
            // Runs only after the atlas has built its textures from the file.
            tempFiles.createBlankImage(context, "sprites.png")
            atlasLoading = false
            atlas
        } catch (e: Exception) {
            atlasLoading = false
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        } finally {
            // An early return of null leaves no load in progress either.
            atlasLoading = false
        }
    }

    @Synchronized
    private fun readPacket(packetFile: File): Packet? {
        return try {
            // use closes both streams when reading or the cast throws too.
            packetFile.inputStream().use { fis ->
                ObjectInputStream(fis).use { ois -> ois.readObject() as Packet }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    @Synchronized
    private fun loadPacketAtlas(context: Context, fileName: String): PacketAtlas? {
        return try {
            val fis = context.assets.open(fileName)
            val ois = ObjectInputStream(fis)
            val atlas = ois.readObject() as PacketAtlas
            ois.close()
            fis.close()
            atlas
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    // Reads a ", "-separated string field and converts it as the first set flag says; an empty field gives null.
    @Synchronized
    private fun parseJsonValue(
        jsonObject: JSONObject,
        key: String,
        asFloatFour: Boolean = false,
        asFloatTwo: Boolean = false,
        asFloatArray: Boolean = false,
        asFloat: Boolean = false,
        asIntArray: Boolean = false,
        asInt: Boolean = false,
        asStringArray: Boolean = false
    ): Any? {
        // getString throws JSONException when the key is absent, so every key must exist even when
        // its value is empty.
        val value = jsonObject.getString(key)
        if (value == "") return null
        return when {
            asFloatFour -> {
                // The separator must be exactly ", ", because "1,2" would reach toFloat whole and
                // throw NumberFormatException. For example, "0.1, 0.2, 0.3, 0.4, 0.5" gives one
                // row [0.1, 0.2, 0.3, 0.4], since 5 / 4 = 1 and the extra value is dropped.
                val splitValues = value.split(", ").map { it.toFloat() }.toFloatArray()
                Array(splitValues.size / 4) { i ->
                    floatArrayOf(splitValues[i * 4], splitValues[i * 4 + 1], splitValues[i * 4 + 2], splitValues[i * 4 + 3])
                }
            }
            asFloatTwo -> {
                val splitValues = value.split(", ").map { it.toFloat() }.toFloatArray()
                // For example, "0.3, 0.7, 0.5, 0.9" gives two pairs, [0.3, 0.7] and [0.5, 0.9].
                Array(splitValues.size / 2) { i ->
                    floatArrayOf(splitValues[i * 2], splitValues[i * 2 + 1])
                }
            }
            asFloatArray -> {
                value.split(", ").map { it.toFloat() }.toFloatArray()
            }
            asFloat -> {
                value.toFloat()
            }
            asIntArray -> {
                value.split(", ").map { it.toInt() }.toIntArray()
            }
            asInt -> {
                value.toInt()
            }
            asStringArray -> {
                value.split(", ").toTypedArray()
            }
            else -> null
        }
    }

    /**
     * Queues the texture with linear filtering and blocks until every queued asset is loaded. It
     * then sets bounds so the sprite is centred on the given point. For example, centre (540, 960)
     * with size 1080×1920 puts the corner at (0, 0).
     */
    private fun createSprite(manager: AssetManager, fileName: String, centerX: Float, centerY: Float, spriteWidth: Float, spriteHeight: Float): Sprite {
        val parameter = TextureLoader.TextureParameter().apply {
            magFilter = Texture.TextureFilter.Linear
            minFilter = Texture.TextureFilter.Linear
        }
        manager.load(fileName, Texture::class.java, parameter)
        manager.finishLoading()
        val sprite = Sprite(manager.get(fileName, Texture::class.java))
        sprite.setBounds(centerX - 0.5f * spriteWidth, centerY - 0.5f * spriteHeight, spriteWidth, spriteHeight)
        return sprite
    }

    /**
     * Applies the same centring as createSprite to an existing sprite without loading anything.
     */
    private fun placeSprite(sprite: Sprite, centerX: Float, centerY: Float, spriteWidth: Float, spriteHeight: Float) {
        sprite.setBounds(centerX - 0.5f * spriteWidth, centerY - 0.5f * spriteHeight, spriteWidth, spriteHeight)
    }

    /**
     * Allocates an empty RGBA8888 texture, uploads the bitmap pixels into it through GLUtils, then
     * unbinds so texture unit binding 0 is restored. The bitmap is recycled once its pixels are on
     * the GPU.
     */
    private fun createTexture(bitmap: Bitmap): Texture {
        val texture = Texture(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureObjectHandle)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        bitmap.recycle()
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        return texture
    }

    @Synchronized
    fun buildBackgroundSprite(): Sprite {
        // Requires a successful loadPacketLayout first; otherwise bitmap is null and the !!
        // throws. The sprite covers the whole surface from the origin.
        val texture = createTexture(bitmap!!)
        val sprite = Sprite(texture)
        sprite.setBounds(0f, 0f, width.toFloat(), height.toFloat())
        bitmap!!.recycle()
        // Clearing the field means the next packet load starts without an old bitmap.
        bitmap = null
        return sprite
    }

    @Synchronized
    fun loadLayout(context: Context, manager: AssetManager, layoutId: Int): SnowConfig {
        val isLandscape = width >= height
        val layoutPath = if (isLandscape) "$layoutId/l.txt" else "$layoutId/p.txt"
        val backgroundPath = if (isLandscape) "$layoutId/l.jpg" else "$layoutId/p.jpg"
        val stream = context.assets.open(layoutPath)
        val reader = stream.bufferedReader()
        val jsonObject = JSONObject(reader.use { it.readText() })
        val lightFiles = parseJsonValue(jsonObject, "lightFiles", asStringArray = true) as Array<String>?
        val lights = parseJsonValue(jsonObject, "lights", asFloatFour = true) as Array<FloatArray>?
        val background = createSprite(manager, backgroundPath, width * 0.5f, height * 0.5f, width.toFloat(), height.toFloat())
        // When lights is present, lightFiles must be present too. lights needs at least one row
        // per name, because the loop walks lightFiles and reads lights[i].
        val lightSprites = if (lights != null) {
            ArrayList<Sprite>().apply {
                for (i in lightFiles!!.indices) {
                    // Each light name gets ".png" appended and is loaded from the layout folder.
                    // For example, the row [0.5, 0.25, 0.1, 0.05] on 1080×1920 gives centre (540,
                    // 480) and size 108×96.
                    lightFiles[i] = lightFiles[i] + ".png"
                    val lightPath = "$layoutId/${lightFiles[i]}"
                    add(createSprite(
                        manager, lightPath,
                        lights[i][0] * width,
                        height * lights[i][1],
                        lights[i][2] * width,
                        height * lights[i][3]
                    ))
                }
            }
        } else {
            null
        }
        val chimneys = parseJsonValue(jsonObject, "chimneys", asFloatTwo = true) as Array<FloatArray>?
        val roofSparks = parseJsonValue(jsonObject, "roofSparks", asFloatTwo = true) as Array<FloatArray>?
        val treeSparks = parseJsonValue(jsonObject, "treeSparks", asFloatTwo = true) as Array<FloatArray>?
        val snowSpeed = jsonObject.getString("snowSpeed").toFloat()
        val snowIntensity = jsonObject.getString("snowIntensity").toInt()
        val snowRGBA = jsonObject.getString("snowRGBA").split(", ").map { it.toFloat() }.toFloatArray()
        val snowDim = jsonObject.getString("snowDim").split(", ").map { it.toFloat() }.toFloatArray()
        val fadeSnow = jsonObject.getBoolean("fadeSnow")
        val smokeOpacity = jsonObject.getString("smokeOpacity").toFloat()
        val smokeWH = parseJsonValue(jsonObject, "smokeWH", asFloatArray = true) as FloatArray?
        val roofSparkleDim = parseJsonValue(jsonObject, "roofSparkleDim", asFloat = true) as Float?
        val treeSparkleDim = parseJsonValue(jsonObject, "treeSparkleDim", asFloat = true) as Float?
        val star = parseJsonValue(jsonObject, "star", asFloatArray = true) as FloatArray?
        val buttonNames = parseJsonValue(jsonObject, "lightsButtonNames", asStringArray = true) as Array<String>
        val sparksTreeName = jsonObject.getString("sparksTreeName")
        val sparksStarName = jsonObject.getString("sparksStarName")
        val sparksRoofName = jsonObject.getString("sparksRoofName")
        return SnowConfig(
            layoutId,
            background,
            lightSprites,
            buttonNames,
            sparksTreeName,
            sparksStarName,
            sparksRoofName,
            chimneys,
            roofSparks,
            treeSparks,
            star,
            snowSpeed,
            snowIntensity,
            snowDim,
            snowRGBA,
            fadeSnow,
            smokeOpacity,
            smokeWH,
            roofSparkleDim,
            treeSparkleDim
        )
    }

    @Synchronized
    fun loadUserPhotoSprite(context: Context): SnowConfig? {
        val userPhotoPng = context.filesDir.absolutePath + "/" + "myPhoto0.png"
        val userPhotoJpg = context.filesDir.absolutePath + "/" + "myPhoto0.jpg"
        val photoFile = if (File(userPhotoPng).exists()) {
            "myPhoto0.png"
        } else if (File(userPhotoJpg).exists()) {
            "myPhoto0.jpg"
        } else {
            return null
        }
        val texture = Texture(Gdx.files.local(photoFile))
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        val sprite = Sprite(texture)
        // The photo config carries only the sprite: no lights, chimneys or sparks, zero snow speed
        // and intensity, empty snow arrays and fadeSnow set to true.
        return SnowConfig(
            0, sprite, null,
            arrayOf("null", "null", "null"),
            "",
            "",
            "",
            null, null, null, null,
            0f, 0,
            floatArrayOf(),
            floatArrayOf(),
            true, 0f, null, null, null
        )
    }

    /**
     * Picks the landscape or portrait instructions from the packet and parses the same fields as
     * loadLayout. The returned config has no background or light sprites; those come later from
     * buildBackgroundSprite and createLightSprites. A Packet that cannot be read, or a decode
     * failure, gives null.
     */
    fun loadPacketLayout(context: Context, layoutId: Int, packetFile: File): SnowConfig? = synchronized(this) {
        val packet = readPacket(packetFile) ?: return null
        val isLandscape = width >= height
        val jsonString = if (isLandscape) packet.lInst else packet.pInst
        val jsonObject = JSONObject(jsonString)
        val chimneys = parseJsonValue(jsonObject, "chimneys", asFloatTwo = true) as Array<FloatArray>?
        val roofSparks = parseJsonValue(jsonObject, "roofSparks", asFloatTwo = true) as Array<FloatArray>?
        val treeSparks = parseJsonValue(jsonObject, "treeSparks", asFloatTwo = true) as Array<FloatArray>?
        val snowSpeed = jsonObject.getString("snowSpeed").toFloat()
        val snowIntensity = jsonObject.getString("snowIntensity").toInt()
        val snowRGBA = jsonObject.getString("snowRGBA").split(", ").map { it.toFloat() }.toFloatArray()
        val snowDim = jsonObject.getString("snowDim").split(", ").map { it.toFloat() }.toFloatArray()
        val fadeSnow = jsonObject.getBoolean("fadeSnow")
        val smokeOpacity = jsonObject.getString("smokeOpacity").toFloat()
        val smokeWH = parseJsonValue(jsonObject, "smokeWH", asFloatArray = true) as FloatArray?
        val roofSparkleDim = parseJsonValue(jsonObject, "roofSparkleDim", asFloat = true) as Float?
        val treeSparkleDim = parseJsonValue(jsonObject, "treeSparkleDim", asFloat = true) as Float?
        val star = parseJsonValue(jsonObject, "star", asFloatArray = true) as FloatArray?
        val buttonNames = parseJsonValue(jsonObject, "lightsButtonNames", asStringArray = true) as Array<String>
        val sparksTreeName = jsonObject.getString("sparksTreeName")
        val sparksStarName = jsonObject.getString("sparksStarName")
        val sparksRoofName = jsonObject.getString("sparksRoofName")
        // Here the lightFiles entries are integers that select images in packet.lights, not file
        // names.
        val lightFiles = parseJsonValue(jsonObject, "lightFiles", asIntArray = true) as IntArray?
        lights = parseJsonValue(jsonObject, "lights", asFloatFour = true) as Array<FloatArray>?
        try {
            // The chosen image bytes are reversed before Glide decodes them into a bitmap.
            val bytes = if (isLandscape) packet.l!!.reversedArray() else packet.p!!.reversedArray()
            // submit().get() blocks until decoding ends, and Glide rejects get() on the main
            // thread, so this method must run on a background thread.
            bitmap = Glide.with(context).asBitmap().load(bytes).submit().get()
            if (lights != null) {
                for (i in lightFiles!!.indices) {
                    val lightImage = packet.lights!![lightFiles[i]]
                    // Light i is written as tempLights$i.png, and createLightSprites reads it back
                    // under that same name.
                    tempFiles.saveBitmapAsPng(context, lightImage!!, "tempLights$i.png")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }
        return SnowConfig(
            layoutId,
            null,
            null,
            buttonNames,
            sparksTreeName,
            sparksStarName,
            sparksRoofName,
            chimneys,
            roofSparks,
            treeSparks,
            star,
            snowSpeed,
            snowIntensity,
            snowDim,
            snowRGBA,
            fadeSnow,
            smokeOpacity,
            smokeWH,
            roofSparkleDim,
            treeSparkleDim
        )
    }

    @Synchronized
    fun createLightSprites(context: Context): ArrayList<Sprite>? {
        if (lights == null) return null
        val lightSprites = ArrayList<Sprite>()
        // Called with the light index, which selects the tempLights file to read.
        fun recreateSprite(layoutId: Int): Sprite {
            val fileHandle = Gdx.files.local("tempLights${layoutId}.png")
            val texture = Texture(fileHandle)
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            tempFiles.createBlankImage(context, "tempLights${layoutId}.png")
            return Sprite(texture)
        }
        fun createLightSprite(index: Int) {
            lightSprites.add(recreateSprite(index))
            // Reading lightSprites[index] right after add works only because the loop adds sprites
            // in order from index 0.
            placeSprite(
                lightSprites[index],
                width * lights!![index][0],
                height * lights!![index][1],
                width * lights!![index][2],
                height * lights!![index][3]
            )
        }
        for (i in lights!!.indices) {
            createLightSprite(i)
        }
        return lightSprites
    }
}
