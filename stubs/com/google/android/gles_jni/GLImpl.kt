// Stands in for the GPU driver's GL context object on this host (with zenvedor/gl/GpuStandIn.kt and
// javax/microedition/khronos/egl/EGLContext.kt): EGL10's constants make one, and Android's own would
// load the driver's native code, which this host lacks.
package com.google.android.gles_jni

import javax.microedition.khronos.opengles.GL

class GLImpl : GL
