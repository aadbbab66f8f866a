package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

public final class ContextFactory {
  final GLSurfaceView view;

  int clientVersion;

  private ContextFactory(GLSurfaceView glSurfaceView) {
    this.view = glSurfaceView;
    this.clientVersion = EGL_CONTEXT_CLIENT_VERSION;
  }

  /**
   * The byte argument is ignored and only selects this public overload.
   */
  public ContextFactory(GLSurfaceView glSurfaceView, byte unused) {
    this(glSurfaceView);
  }

  static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
}
