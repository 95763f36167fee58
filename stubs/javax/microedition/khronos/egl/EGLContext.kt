// Stands in for the GPU driver's EGL on this host (with zenvedor/gl/GpuStandIn.kt): Robolectric never
// instruments javax.*, so Android's own EGLContext would reach EGL's native code. This EGL reports one
// OpenGL ES 2.0 config, so libGDX builds its GL view, and no display, so GLSurfaceView's own GL thread
// stops at its start; GpuStandIn plays that thread instead.
package javax.microedition.khronos.egl

import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL

abstract class EGLContext {
    abstract fun getGL(): GL

    companion object {
        /**
         * eglChooseConfig reports one config but leaves the configs array unfilled, where EGL
         * writes the chosen configs into it.
         */
        private val egl = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, args ->
            when (method.name) {
                "eglChooseConfig" -> (args[4] as IntArray?)?.set(0, 1) != null
                "eglInitialize", "eglTerminate" -> true
                "eglGetDisplay" -> EGL10.EGL_NO_DISPLAY
                else -> when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    // eglGetError always gives EGL_SUCCESS, whatever the last call did.
                    Int::class.javaPrimitiveType -> EGL10.EGL_SUCCESS
                    else -> null
                }
            }
        } as EGL10

        @JvmStatic
        fun getEGL(): EGL = egl
    }
}
