/*
 * Holds a view and a client version that starts as the value of the EGL_CONTEXT_CLIENT_VERSION
 * constant.
 */
package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

public final class ContextFactory {
  final GLSurfaceView view;

  int clientVersion;

  public ContextFactory(GLSurfaceView glSurfaceView) {
    this.view = glSurfaceView;
    this.clientVersion = EGL_CONTEXT_CLIENT_VERSION;
  }

  static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
}
