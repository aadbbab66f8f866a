package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a RenderThread calls on the GL thread: onSurfaceCreated once a new context and surface are
 * current, onSurfaceChanged with each new size, and onDrawFrame for every frame.
 */
public interface FrameRenderer {
    void onSurfaceCreated(GL10 gl);

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();
}
