/*
 * Chooses an EGL config whose colour channel sizes match the requested ones exactly and whose
 * depth and stencil sizes are at least those requested; the same values build the attribute list
 * in the base class.
 */
package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class RgbConfigChooser extends ConfigChooserBase {
  /**
   * One-slot buffer reused by every attribute query on this instance.
   */
  private int[] valueBuffer = new int[1];
  private int alpha;
  private int blue;
  private int depth;
  private int green;
  private int red;
  private int stencil;

  public RgbConfigChooser(GLSurfaceView glSurfaceView, int red, int green, int blue, int alpha, int depth, int stencil) {
    super(glSurfaceView, new int[]{EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue, EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_NONE});
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
    this.depth = depth;
    this.stencil = stencil;
  }

  @Override
  public final EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig[] configs) {
    // The first config in array order that passes wins: with red 5, green 6, blue 5, alpha 0 and
    // depth 16, a config with 24-bit depth is accepted but one with 8-bit red is not.
    for (EGLConfig eglConfig : configs) {
      int d = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_DEPTH_SIZE);
      int s = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_STENCIL_SIZE);
      // Depth and stencil are tested first, so colour sizes are only read for configs that pass.
      if (d >= this.depth && s >= this.stencil) {
        int r = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_RED_SIZE);
        int g = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_GREEN_SIZE);
        int b = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_BLUE_SIZE);
        int a = getAttrib(egl10, eglDisplay, eglConfig, EGL10.EGL_ALPHA_SIZE);
        if (r == this.red && g == this.green && b == this.blue && a == this.alpha) {
          return eglConfig;
        }
      }
    }
    return null;
  }

  /**
   * Returns 0 when EGL cannot read the attribute, which passes a depth or stencil minimum of 0 and
   * matches a requested colour size of 0.
   */
  private int getAttrib(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, int attribute) {
    if (egl10.eglGetConfigAttrib(eglDisplay, eglConfig, attribute, this.valueBuffer)) {
      return this.valueBuffer[0];
    }
    return 0;
  }
}
