// Stands in for the GPU driver (OpenGL ES 2.0) on this host, where Robolectric runs no GL: it answers
// as a driver would (fresh object ids, shaders compile, programs link, plain limits) and draws
// nothing. It also plays Android's GL thread for a libGDX view: surface created, changed, frames drawn.
// Texture decoding stays libGDX's own natives (gdx2d), loaded for this JVM by loadNatives().
package zenvedor.gl

import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.utils.GdxNativesLoader
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.opengles.GL10

object GpuStandIn {
    private val ids = AtomicInteger(1)

    private fun answer(name: String, args: Array<Any?>?, returnType: Class<*>): Any? {
        val intBuffer = args?.lastOrNull() as? IntBuffer
        // glGetString gives "" for vendor, renderer and extensions, where a driver names them.
        when (name) {
            "glGetString" -> return if (args!![0] == GL20.GL_VERSION) "OpenGL ES 2.0" else ""
            // Compile and link succeed; no active uniforms or attributes, so locations are asked by name.
            "glGetShaderiv", "glGetProgramiv" ->
                intBuffer!!.put(0, if (args!![1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS) 1 else 0)
            "glGetIntegerv" -> intBuffer?.put(0, when (args!![0]) {
                GL20.GL_MAX_TEXTURE_SIZE, GL20.GL_MAX_RENDERBUFFER_SIZE -> 4096
                GL20.GL_MAX_TEXTURE_IMAGE_UNITS, GL20.GL_MAX_VERTEX_ATTRIBS -> 16
                GL20.GL_UNPACK_ALIGNMENT -> 4
                else -> 0
            })
            "glGenTextures", "glGenBuffers", "glGenFramebuffers", "glGenRenderbuffers" ->
                for (i in 0 until args!![0] as Int) intBuffer!!.put(intBuffer.position() + i, ids.getAndIncrement())
            "glCheckFramebufferStatus" -> return GL20.GL_FRAMEBUFFER_COMPLETE
            "glGetShaderInfoLog", "glGetProgramInfoLog" -> return ""
        }
        // Locations are fresh ids even for names a program lacks, where GL returns -1.
        return when (returnType) {
            // glGenTexture, glCreateShader, glGetUniformLocation and the like: a fresh id.
            Int::class.javaPrimitiveType -> if (name.startsWith("glGen") || name.startsWith("glCreate") || name.endsWith("Location")) ids.getAndIncrement() else 0
            // glIsTexture, glIsEnabled and other queries answer false, though GL answers true for
            // live objects or enabled state.
            Boolean::class.javaPrimitiveType -> false
            Float::class.javaPrimitiveType -> 0f
            Long::class.javaPrimitiveType -> 0L
            else -> null
        }
    }

    private fun <T> standIn(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args, method.returnType) }
    )

    val gl: GL20 = standIn(GL20::class.java)
    val gl10: GL10 = standIn(GL10::class.java)

    /** Loads libGDX's desktop natives for this JVM (libgdx64.so on x86_64, libgdxarm64.so on arm64). */
    fun loadNatives() = GdxNativesLoader.load()

    /** The GL thread's first part: the surface is created, then given its size (create and resize run). */
    fun surface(graphics: AndroidGraphics, width: Int, height: Int) {
        graphics.setGL20(gl)
        graphics.onSurfaceCreated(gl10, null)
        graphics.onSurfaceChanged(gl10, width, height)
    }

    /** Draws frames as the GL thread does (the listener's render() runs once per frame). */
    fun frames(graphics: AndroidGraphics, count: Int) = repeat(count) { graphics.onDrawFrame(gl10) }
}
