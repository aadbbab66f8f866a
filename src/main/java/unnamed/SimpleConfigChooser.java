package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

/**
 * An RGB 565 config without alpha or stencil, with a 16-bit depth buffer when one is needed.
 */
public final class SimpleConfigChooser extends RgbConfigChooser {
    public SimpleConfigChooser(GLSurfaceView glSurfaceView, boolean needDepth) {
        super(glSurfaceView, 5, 6, 5, 0, needDepth ? 16 : 0, 0);
    }
}
