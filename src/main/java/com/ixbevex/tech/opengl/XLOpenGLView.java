/*
 * Abstract SurfaceView that sets up EGL when its surface is created. It picks a 5-6-5 colour
 * config with at least 16 bits of depth, makes a window surface and starts a RenderThread that is
 * given this view. Subclasses supply the onGl callbacks. The EGL objects, surface size, splash
 * time and runnable queue are private and shared through static accessors. Teardown goes through
 * surfaceDestroyed, which can keep the context for reuse, or through releaseEgl, which drops
 * everything.
 */
package com.ixbevex.tech.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import unnamed.RenderThread;

public abstract class XLOpenGLView extends SurfaceView implements SurfaceHolder.Callback {

    private int redSize = 5;
    private int greenSize = 6;
    private int blueSize = 5;
    private int alphaSize = 0;
    private int depthSize = 16;
    private int stencilSize = 0;
    private int swapInterval = 1;
    private boolean translucent = false;

    /**
     * Kept non-negative by setMinimumSplashTime and read through getMinimumSplashTime.
     */
    private long minimumSplashTime = 1500L;

    private EGL10 egl = null;
    private EGLDisplay eglDisplay = null;
    private EGLConfig eglConfig = null;
    private EGLSurface eglSurface = null;
    private EGLContext eglContext = null;

    // When set, the EGL context and display are released along with the surface
    boolean releaseContext = false;

    private int width = 0;
    private int height = 0;
    /**
     * A thread-safe queue, so queueOnGlThread may be called from any thread; this view only adds
     * to it, and other code reaches it through getPendingRunnables.
     */
    private ConcurrentLinkedQueue<Runnable> pendingRunnables = null;

    private RenderThread renderThread = null;

    public XLOpenGLView(Context context, int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
            int stencilSize, int swapInterval, boolean translucent) {
        super(context);

        pendingRunnables = new ConcurrentLinkedQueue<Runnable>();

        // The constructor arguments are ignored; fixed values are used instead
        this.redSize = 5;
        this.greenSize = 6;
        this.blueSize = 5;
        this.alphaSize = 0;
        this.depthSize = 16;
        this.stencilSize = 0;
        this.swapInterval = 1;
        this.translucent = false;

        if (this.translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        getHolder().addCallback(this);
    }

    /**
     * Returns 0 when the query fails, so an unreadable attribute fails the depth check (0 < 16)
     * and the exact colour match.
     */
    private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int field) {
        int[] result = new int[1];
        return egl.eglGetConfigAttrib(display, config, field, result) ? result[0] : 0;
    }

    /**
     * These static accessors expose the private state to other classes, such as the render thread
     * that is handed this view.
     */
    public static EGLContext getEglContext(XLOpenGLView view) {
        return view.eglContext;
    }

    /**
     * Returns the stored context, so a caller can assign it and use it in one expression.
     */
    public static EGLContext setEglContext(XLOpenGLView view, EGLContext context) {
        view.eglContext = context;
        return context;
    }

    public static int getSwapInterval(XLOpenGLView view) {
        return view.swapInterval;
    }

    public static EGLDisplay getEglDisplay(XLOpenGLView view) {
        return view.eglDisplay;
    }

    public static EGLConfig getEglConfig(XLOpenGLView view) {
        return view.eglConfig;
    }

    public static EGL10 getEgl(XLOpenGLView view) {
        return view.egl;
    }

    public static EGLSurface getEglSurface(XLOpenGLView view) {
        return view.eglSurface;
    }

    public static int getWidth(XLOpenGLView view) {
        return view.width;
    }

    public static int getHeight(XLOpenGLView view) {
        return view.height;
    }

    public static long getMinimumSplashTime(XLOpenGLView view) {
        return view.minimumSplashTime;
    }

    public static ConcurrentLinkedQueue getPendingRunnables(XLOpenGLView view) {
        return view.pendingRunnables;
    }

    /**
     * A null runnable is dropped rather than queued.
     */
    public final void queueOnGlThread(Runnable runnable) {
        if (runnable != null) {
            pendingRunnables.add(runnable);
        }
    }

    public final void pauseRenderThread() {
        if (renderThread != null) {
            renderThread.pauseLoop();
        }
    }

    public final void resumeRenderThread() {
        if (renderThread != null) {
            renderThread.resumeLoop();
        }
    }

    /**
     * The render thread is stopped before the EGL objects are destroyed, and these go in reverse
     * order of creation: surface, then context, then the display is terminated. Unlike
     * surfaceDestroyed, this always drops the context and display. Afterwards egl is null, so a
     * later surfaceDestroyed returns early and the next surfaceCreated does the full setup again.
     */
    public final void releaseEgl() {
        if (renderThread != null) {
            renderThread.stopLoop();
            renderThread = null;
        }

        if (egl != null) {
            if (eglSurface != null) {
                egl.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }
            if (eglContext != null) {
                egl.eglDestroyContext(eglDisplay, eglContext);
                eglContext = null;
            }
            if (eglDisplay != null) {
                egl.eglTerminate(eglDisplay);
                eglDisplay = null;
            }
            egl = null;
            eglConfig = null;
        }
    }

    public void setMinimumSplashTime(long minimum) {
        // Negative values clamp to zero, so -200 becomes 0.
        minimumSplashTime = (minimum < 0 ? 0 : minimum);
    }

    public abstract void onGlDraw(int width, int height);

    public abstract void onGlInit();

    public abstract void onGlSizeChanged(int width, int height);

    public abstract void onGlUpdate(int width, int height);

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Config selection happens once per EGL lifetime; when the previous surfaceDestroyed kept
        // the context, only a new window surface is made below.
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(eglDisplay, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE,
                    blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE,
                    stencilSize, EGL10.EGL_NONE };
            int[] value = new int[1];
            // The first call passes a null array, so EGL only writes the number of matching
            // configs into value[0], which sizes the list for the second call.
            egl.eglChooseConfig(eglDisplay, configSpec, null, 0, value);

            int numConfigs = value[0];
            EGLConfig[] configList = new EGLConfig[numConfigs];
            egl.eglChooseConfig(eglDisplay, configSpec, configList, numConfigs, value);

            boolean exactConfigFound = false;
            // Depth and stencil may exceed the request, but colour and alpha sizes must match
            // exactly, and the first such config wins. With the fixed request of 5/6/5/0 and depth
            // 16, a config of 8/8/8/8 with depth 24 is skipped, while 5/6/5/0 with depth 24 is
            // chosen.
            for (int i = 0; i < configList.length; i++) {
                EGLConfig thisConfig = configList[i];
                int thisDepth = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_DEPTH_SIZE);
                int thisStencil = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_STENCIL_SIZE);
                if ((thisDepth >= depthSize) && (thisStencil >= stencilSize)) {
                    int thisRed = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_RED_SIZE);
                    int thisGreen = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_GREEN_SIZE);
                    int thisBlue = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_BLUE_SIZE);
                    int thisAlpha = getConfigAttrib(egl, eglDisplay, thisConfig, EGL10.EGL_ALPHA_SIZE);

                    if ((thisRed == redSize) && (thisGreen == greenSize) && (thisBlue == blueSize)
                            && (thisAlpha == alphaSize)) {
                        configs[0] = thisConfig;
                        exactConfigFound = true;
                        break;
                    }
                }
            }

            if (!exactConfigFound) {
                throw new RuntimeException("No matching EGL configuration found");
            }

            eglConfig = configs[0];
        }

        // A window surface is made on every surfaceCreated, even when the config is reused.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);

        renderThread = new RenderThread(this);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After releaseEgl there is no render thread or EGL left to tear down.
        if (egl == null) {
            return;
        }

        // The loop is stopped before the surface it draws to is destroyed.
        renderThread.stopLoop();

        egl.eglDestroySurface(eglDisplay, eglSurface);
        eglSurface = null;

        // Without releaseContext, the context, display and config survive, and the next
        // surfaceCreated reuses them.
        if (releaseContext) {
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;

            egl.eglTerminate(eglDisplay);
            eglDisplay = null;

            egl = null;
            eglConfig = null;
        }

        renderThread = null;
    }
}
