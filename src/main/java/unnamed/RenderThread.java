package unnamed;

import com.ixbevex.tech.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread of one GLSurfaceView. It sets up EGL through the view's config chooser, context
 * factory and window surface factory, then calls the renderer: onSurfaceCreated once a new context
 * and surface are current, onSurfaceChanged on each size change and onDrawFrame for every frame.
 * Queued events run on this thread between frames. Render mode 1 draws continuously, 0 only when
 * asked. While the view's rendering is disabled nothing is drawn, and the context is let go
 * unless the view preserves it.
 */
public final class RenderThread extends Thread {
    private final GLSurfaceView view;
    private final FrameRenderer renderer;
    private final ThreadManager lock = GLSurfaceView.getSharedHelper();

    // Guarded by lock
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private int renderMode = 1;
    private boolean hasSurface;
    private boolean requestRender = true;
    private boolean sizeChanged;
    private int width;
    private int height;
    private boolean rendering;
    private boolean exitRequested;
    private boolean exited;

    // EGL state of this thread; let go under lock
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;
    private boolean freshContext;

    public RenderThread(GLSurfaceView view, FrameRenderer renderer) {
        super("RenderThread");
        this.view = view;
        this.renderer = renderer;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            renderLoop();
        } catch (InterruptedException e) {
            // stop as on release
        } finally {
            synchronized (lock) {
                destroySurface();
                destroyContext();
                if (display != null) {
                    egl.eglTerminate(display);
                }
                rendering = false;
                exited = true;
                lock.signal();
            }
        }
    }

    private void renderLoop() throws InterruptedException {
        while (true) {
            Runnable event = null;
            boolean changed = false;
            int w = 0;
            int h = 0;
            synchronized (lock) {
                while (!exitRequested && events.isEmpty() && !prepareFrame()) {
                    lock.waitFor();
                }
                if (exitRequested) {
                    return;
                }
                if (!events.isEmpty()) {
                    event = events.remove(0);
                } else {
                    requestRender = false;
                    changed = sizeChanged;
                    sizeChanged = false;
                    w = width;
                    h = height;
                }
            }
            if (event != null) {
                event.run();
            } else {
                drawFrame(changed, w, h);
            }
        }
    }

    /**
     * Lets go of the surface, and of the context, where the view's state asks it, and tells whether
     * a frame is due. Called holding lock.
     */
    private boolean prepareFrame() {
        boolean enabled = GLSurfaceView.isRenderingEnabled(view);
        if (!enabled || !hasSurface) {
            destroySurface();
            if (!enabled && !GLSurfaceView.isPreserveContext(view)) {
                destroyContext();
            }
        }
        rendering = enabled && hasSurface && width > 0 && height > 0;
        return rendering && (renderMode == 1 || requestRender);
    }

    private void drawFrame(boolean changed, int w, int h) {
        if (context == null) {
            createContext();
        }
        if (surface == null) {
            surface = GLSurfaceView.getWindowSurfaceFactory(view).createSurface(egl, display, config, view.getHolder());
            if (surface == null) {
                // the window has no surface yet: wait for the next one
                synchronized (lock) {
                    hasSurface = false;
                }
                return;
            }
            egl.eglMakeCurrent(display, surface, surface, context);
            changed = true;
        }

        GL gl = context.getGL();
        GLWrapper wrapper = GLSurfaceView.getGLWrapper(view);
        if (wrapper != null) {
            gl = wrapper.wrap(gl);
        }
        if (freshContext) {
            freshContext = false;
            renderer.onSurfaceCreated((GL10) gl);
        }
        if (changed) {
            renderer.onSurfaceChanged(w, h);
        }
        renderer.onDrawFrame();
        egl.eglSwapBuffers(display, surface);
    }

    private void createContext() {
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);

            ConfigChooserBase chooser = GLSurfaceView.getConfigChooser(view);
            int[] count = new int[1];
            egl.eglChooseConfig(display, chooser.attribs, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglChooseConfig(display, chooser.attribs, configs, count[0], count);
            config = chooser.chooseConfig(egl, display, configs);
            if (config == null) {
                throw new IllegalArgumentException("No EGL config matches the view's chooser");
            }
        }

        ContextFactory factory = GLSurfaceView.getContextFactory(view);
        int version = GLSurfaceView.getEGLContextClientVersion(factory.view);
        int[] attribs = version == 0 ? null : new int[] {factory.clientVersion, version, EGL10.EGL_NONE};
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        freshContext = true;
    }

    private void destroySurface() {
        if (surface != null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            GLSurfaceView.getWindowSurfaceFactory(view).destroySurface(egl, display, surface);
            surface = null;
            lock.signal();
        }
    }

    private void destroyContext() {
        if (context != null) {
            egl.eglDestroyContext(display, context);
            context = null;
        }
    }

    /**
     * Waits, holding lock on a view's thread, until this thread has let go of its surface, or has
     * ended when all is true.
     */
    private void awaitRelease(boolean all) {
        try {
            while (isAlive() && !exited && (all || surface != null) && Thread.currentThread() != this) {
                lock.waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 1 renders continuously, 0 only when a frame is asked for.
     */
    public void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.signal();
        }
    }

    public int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    public void onSurfaceCreated() {
        synchronized (lock) {
            hasSurface = true;
            lock.signal();
        }
    }

    public void onSurfaceDestroyed() {
        synchronized (lock) {
            hasSurface = false;
            lock.signal();
            awaitRelease(false);
        }
    }

    public void onSurfaceChanged(int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            requestRender = true;
            lock.signal();
        }
    }

    public void onResume() {
        resumeRendering();
    }

    /**
     * Asks for a frame, and wakes the thread to look at the view's rendering state again.
     */
    public void resumeRendering() {
        synchronized (lock) {
            requestRender = true;
            lock.signal();
        }
    }

    public void queueEvent(Runnable event) {
        synchronized (lock) {
            events.add(event);
            lock.signal();
        }
    }

    /**
     * Ends the thread, letting go of its EGL state, and waits for it.
     */
    public void release() {
        synchronized (lock) {
            exitRequested = true;
            lock.signal();
            awaitRelease(true);
        }
    }

    /**
     * True while frames are drawn: the view is enabled and has a surface of some size.
     */
    public boolean isRendering() {
        synchronized (lock) {
            return rendering;
        }
    }
}
