/*
 * Helpers that create and destroy an EGL window surface for a native window.
 */
package unnamed;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class EglSurfaces {
  public EglSurfaces() {
  }

  public static EGLSurface createSurface(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, Object nativeWindow) {
    EGLSurface surface;
    try {
      // No attribute list is passed; an IllegalArgumentException from EGL becomes a null return,
      // so callers must test the result.
      surface = egl10.eglCreateWindowSurface(eglDisplay, eglConfig, nativeWindow, null);
    }
    catch (IllegalArgumentException e) {
      surface = null;
    }
    return surface;
  }

  public static void destroySurface(EGL10 egl10, EGLDisplay eglDisplay, EGLSurface eglSurface) {
    egl10.eglDestroySurface(eglDisplay, eglSurface);
  }
}
