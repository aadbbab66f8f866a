package com.ixbevex.tech.opengl;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.Method;

import unnamed.ConfigChooserBase;
import unnamed.ContextFactory;
import unnamed.EglSurfaces;
import unnamed.FrameRenderer;
import unnamed.GLWrapper;
import unnamed.RenderThread;
import unnamed.RgbConfigChooser;
import unnamed.SimpleConfigChooser;
import unnamed.ThreadManager;

/**
 * A SurfaceView that renders OpenGL frames on a dedicated render thread.
 * <p>
 * The EGL config chooser, context factory, window surface factory and GL wrapper can be customized
 * through the "set" methods before {@link #setRenderer(FrameRenderer)} is called.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{
	// Tracked
	private int						eglContextClientVersion;
	/**
	 * Set on detach. The next attach then builds a new RenderThread for the same renderer.
	 */
	private boolean					wasDetached;
	private boolean					renderingEnabled = true;
	private boolean					hardwareAccelerated;
	private boolean					preserveContext;

	// Factories 
	private ConfigChooserBase		configChooser;
	private ContextFactory 			contextFactory;
	private EglSurfaces 			windowSurfaceFactory;
	private GLWrapper 				glWrapper;
	private int 					debugFlags;

	// The Renderer that is supplied
	private FrameRenderer			renderer;

	// The thread that is associated with the surface
	private RenderThread 			renderThread;

	/**
	 * One instance is shared by every view of this class.
	 */
	private static final ThreadManager 	sharedHelper = new ThreadManager();

	/**
	 * Looked up once when the class loads. It is null below API 11 or when the method is absent.
	 */
	private static final Method 	hardwareAccelerationMethod = lookupHardwareAcceleratedMethod();

	public static int getEGLContextClientVersion (final GLSurfaceView v)
	{
		return v.eglContextClientVersion;
	}
	
	public static boolean setRenderingEnabled (final GLSurfaceView v, final boolean e)
	{
		return v.renderingEnabled = e;
	}
	
	public static ConfigChooserBase getConfigChooser (final GLSurfaceView v)
	{
		return v.configChooser;
	}

	public static ContextFactory getContextFactory (final GLSurfaceView v)
	{
		return v.contextFactory;
	}

	public static EglSurfaces getWindowSurfaceFactory (final GLSurfaceView v)
	{
		return v.windowSurfaceFactory;
	}

	public static ThreadManager getSharedHelper ()
	{
		return sharedHelper;
	}

	public static GLWrapper getGLWrapper (final GLSurfaceView v)
	{
		return v.glWrapper;
	}

	public static int getDebugFlags (final GLSurfaceView v)
	{
		return v.debugFlags;
	}

	public static boolean isPreserveContext (final GLSurfaceView v)
	{
		return v.preserveContext;
	}
	
	public static boolean isRenderingEnabled (final GLSurfaceView v)
	{
		return v.renderingEnabled;
	}

	public static RenderThread getRenderThread (final GLSurfaceView v)
	{
		return v.renderThread;
	}

	public GLSurfaceView (final Context context) 
	{
		super(context);
		
		registerHolderCallback();
	}

	public GLSurfaceView (final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		
		registerHolderCallback();
	}

	private void registerHolderCallback ()
	{
		getHolder().addCallback(this);
	}
	
	public void setGLWrapper (final GLWrapper glWrapper) 
	{
		this.glWrapper = glWrapper;
	}
	
	public void setDebugFlags (final int debugFlags) 
	{
		this.debugFlags = debugFlags;
	}

	public void setPreserveEGLContextOnPause (final boolean preserveContext) 
	{
		// The request is ignored while hardware-accelerated, and updateHardwareAccelerated clears
		// any earlier value.
		if(!hardwareAccelerated)
		{
			this.preserveContext = preserveContext;
		}
	}
	
	public void setRenderer (final FrameRenderer renderer) 
	{
		// Allowed only once. Once renderThread is set, the factory and version setters throw as
		// well.
		checkNotStarted();

		// Use the simple config chooser
		if (configChooser == null) 
		{
			configChooser = new SimpleConfigChooser(this, true);
		}
		
		if (contextFactory == null) 
		{
			contextFactory = new ContextFactory(this);
		}
		
		if (windowSurfaceFactory == null) 
		{
			windowSurfaceFactory = new EglSurfaces();
		}
		
		this.renderer = renderer;
		
		renderThread = new RenderThread(this, renderer);
		
		// The thread starts before any surface exists. The holder callbacks then forward surface
		// events to it.
		renderThread.start();
	}

	public void setEGLContextFactory (final ContextFactory factory) 
	{
		checkNotStarted();
		
		contextFactory = factory;
	}

	public void setEGLWindowSurfaceFactory (final EglSurfaces factory) 
	{
		checkNotStarted();
		
		windowSurfaceFactory = factory;
	}

	public void setEGLConfigChooser (final ConfigChooserBase configChooser) 
	{
		checkNotStarted();
		
		this.configChooser = configChooser;
	}

	public void setEGLConfigChooser (final boolean needDepth) 
	{	
		setEGLConfigChooser(new SimpleConfigChooser(this, needDepth));
	}

	public void setEGLConfigChooser (int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) 
	{
		setEGLConfigChooser(new RgbConfigChooser(this, redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
	}

	public void setEGLContextClientVersion (final int version) 
	{
		checkNotStarted();
		
		eglContextClientVersion = version;
	}

	/**
	 * Set the rendering mode of the render thread.
	 * <p>
	 * @param renderMode the render mode
	 * 
	 * @see RenderThread#setRenderMode(int) 
	 */
	public void setRenderMode (final int renderMode) 
	{
		// Requires setRenderer first. renderThread is null until then, and the same holds for the
		// surface callbacks, onResume and queueEvent.
		renderThread.setRenderMode(renderMode);
	}
	
	@Override
	public void surfaceCreated (SurfaceHolder holder) 
	{
		renderThread.onSurfaceCreated();
	}
	
	@Override
	public void surfaceDestroyed (SurfaceHolder holder) 
	{
		renderThread.onSurfaceDestroyed();
	}
	
	@Override
	public void surfaceChanged (SurfaceHolder holder, int format, int w, int h) 
	{
		renderThread.onSurfaceChanged(w, h);
	}
	
	/**
	 * Resume the rendering thread, if paused.
	 * <p>
	 * @see RenderThread#onResume
	 */
	public final void onResume () 
	{
		renderThread.onResume();
	}
	
	/**
	 * Refreshes the hardware acceleration state and resumes rendering on the render thread.
	 */
	public final void resumeRendering ()
	{
		updateHardwareAccelerated();
		
		renderThread.resumeRendering();
	}
	
	/**
	 * Queue a runnable to be run on the RenderThread.
	 * <p>
	 * @param r the runnable to be run on the RenderThread
	 */
	public final void queueEvent (final Runnable r) 
	{
		renderThread.queueEvent(r);
	}

	@Override
	protected void onAttachedToWindow () 
	{
		super.onAttachedToWindow();
		
		updateHardwareAccelerated();

		// Check if we previously detached
		if(wasDetached)
		{
			// See if we have a renderer
			if(renderer != null)
			{
				// Default render mode
				int renderMode = 1;

				// See if the render-thread makes sense
				final RenderThread rt = renderThread;
				// A detached view keeps its released thread only to read back its render mode.
				// Only a mode other than the default 1 is re-applied to the new thread.
				if(rt != null)
				{
					// Grab the render mode
					renderMode = rt.getRenderMode();
				}

				renderThread = new RenderThread(this, renderer);

				// Restore the render mode
				if(renderMode != 1) 
				{
					renderThread.setRenderMode(renderMode);
				}

				renderThread.start();
			}
		}

		// Clear the detach flag
		wasDetached = false;
	}

	@Override
	protected void onDetachedFromWindow () 
	{
		final RenderThread rt = renderThread;
		if(rt != null)
		{
			// The thread is released on detach, and onAttachedToWindow replaces it rather than
			// reusing it.
			rt.release();
		}
		wasDetached = true;

		super.onDetachedFromWindow();
	}
	
	/**
	 * Inquire whether this view is currently animating.
	 * 
	 * @return true if the animation thread is running, false otherwise
	 */
	public final boolean isRendering ()
	{
		final RenderThread rt = renderThread;
		if(rt != null)
		{
			return rt.isRendering();
		}
		return false;
	}

	private void updateHardwareAccelerated ()
	{
        // Refreshed on every attach and in resumeRendering, since acceleration is known only once
        // the view is in a window.
        hardwareAccelerated = queryHardwareAccelerated();

        // Disable context preservation when hardware-accelerated
        if(hardwareAccelerated && preserveContext) 
        {
        	preserveContext = false;
        }
	}
	
	private boolean queryHardwareAccelerated ()
	{
		if(hardwareAccelerationMethod != null) 
		{
			try 
			{
				// Any reflection failure counts as not accelerated.
				return ((Boolean)hardwareAccelerationMethod.invoke(this)).booleanValue();
			}
			catch(Exception e) 
			{
			}
		}
		return false;
	}

	private static Method lookupHardwareAcceleratedMethod ()
	{
		Method m = null;           
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			// Not API11, not supported
		}
		else 
		{
			try 
			{
				m = View.class.getMethod("isHardwareAccelerated");
			} 
			catch(NoSuchMethodException e) 
			{
				// Ignore
			}            
		}
		
		return m;
	}
	
	private void checkNotStarted ()
	{
        if (renderThread != null) 
        { 
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance."); 
        }
	}
}
