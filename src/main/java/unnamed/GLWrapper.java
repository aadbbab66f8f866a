package unnamed;

import javax.microedition.khronos.opengles.GL;

/**
 * Wraps the GL interface that the renderer is handed, for example to trace or check calls.
 */
public interface GLWrapper {
    GL wrap(GL gl);
}
