package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class ConfigChooserBase {
  private GLSurfaceView view;

  int[] attribs;

  public ConfigChooserBase(GLSurfaceView glSurfaceView, int[] attributes) {
    this.view = glSurfaceView;
    // Only client version 2 changes the list. Other versions keep it as passed.
    int i = GLSurfaceView.getEGLContextClientVersion(this.view);
    if (i == 2) {
      // insert EGL_RENDERABLE_TYPE = 4 before the terminating EGL_NONE
      int[] is = new int[attributes.length + 2];
      // The copy omits the last element, assumed to be the terminator. A 13-entry list becomes 15
      // entries: 12 copied plus 3 appended.
      int off = is.length - 3;
      System.arraycopy(attributes, 0, is, 0, off);
      is[off] = 12352;
      is[off + 1] = 4;
      is[off + 2] = 12344;
      attributes = is;
    }
    this.attribs = attributes;
  }

  /**
   * Picks a config from the given candidates, or null if none matches.
   */
  abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
