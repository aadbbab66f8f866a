/*
 * Builds the EGL attribute list that concrete choosers use for config selection, adding the OpenGL
 * ES 2 renderable type when the view reports client version 2; subclasses then pick one config
 * from the candidates in chooseConfig.
 */
package unnamed;

import android.opengl.EGL14;

import com.ixbevex.tech.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class ConfigChooserBase {
  private GLSurfaceView view;

  /**
   * Attribute list as built by the constructor, always ending in EGL_NONE when the input did.
   */
  int[] attribs;

  public ConfigChooserBase(GLSurfaceView glSurfaceView, int[] attributes) {
    this.view = glSurfaceView;
    int clientVersion = GLSurfaceView.getEGLContextClientVersion(this.view);
    if (clientVersion == 2) {
      // insert EGL_RENDERABLE_TYPE = EGL_OPENGL_ES2_BIT before the terminating EGL_NONE
      int[] extended = new int[attributes.length + 2];
      // Index of the old terminator: for the 13-entry list from RgbConfigChooser, extended has 15
      // slots and off is 12, so entries 0 to 11 are copied and slots 12 to 14 take the new pair
      // and EGL_NONE; an empty input makes off negative and arraycopy throw.
      int off = extended.length - 3;
      System.arraycopy(attributes, 0, extended, 0, off);
      extended[off] = EGL10.EGL_RENDERABLE_TYPE;
      extended[off + 1] = EGL14.EGL_OPENGL_ES2_BIT;
      extended[off + 2] = EGL10.EGL_NONE;
      attributes = extended;
    }
    this.attribs = attributes;
  }

  /**
   * Picks a config from the given candidates, or null if none matches.
   */
  abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
