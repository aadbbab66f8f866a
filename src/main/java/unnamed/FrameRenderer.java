package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a RenderThread calls on the GL thread: onDrawFrame once a new context and surface are
 * current, onSurfaceChanged with each new size, and registerHolderCallback for every frame.
 */
public interface FrameRenderer {
    void onDrawFrame(GL10 gl);

    void onSurfaceChanged(int width, int height);

    void registerHolderCallback();
}
