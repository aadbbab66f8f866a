/*
 * Declares the native entry points and tracks a render phase that chooses which native graphics
 * call runs. Until initGraphics moves the phase to RENDER, renderFrame draws the splash screen and
 * returns 0.
 */
package com.ixbevex.mxoffroad;

import unnamed.RenderPhase;

public class NDKwrapper {
	public static native void NativeAPPinit(String resourcePath, String filePath, String cachePath, String extFilePath, String deviceId, String language);
	public static native void NativeAPPpoll();
	public static native void NativeAPPpause();
	public static native void NativeAPPmusicfinished();
	
	private static native void NativeGFXnewcontext(int width, int height);
	public static native int NativeGFXsplashscreen(int width, int height);
	private static native int NativeGFXrender(int width, int height, int fps);
	private static native void NativeGFXinit(int width, int height);
	
	public static native void NativeINPkey(boolean isDown, int keyCode, int charCode);
	public static native void NativeINPtouch(int touchNo, float x, float y, int status);
	public static native void NativeINPaccelerometer(float x, float y, float z);

	/**
	 * Starts as FIRSTCONTEXT. Setting NEWCONTEXT before initGraphics makes it call
	 * NativeGFXnewcontext instead of NativeGFXinit.
	 */
	private static RenderPhase renderState = RenderPhase.FIRSTCONTEXT;

	static {
		// Both libraries load, fmodex first, when the class is first used, before any native
		// method here can run.
		System.loadLibrary("fmodex");
		System.loadLibrary("ndkwrapper");
	}

	//=== GFX SECTION ===
	public static void initGraphics(int width, int height) {
		if (renderState == RenderPhase.NEWCONTEXT) {
			NativeGFXnewcontext(width, height);
			setRenderState(RenderPhase.RENDER);
		} else {
			NativeGFXinit(width, height);
			setRenderState(RenderPhase.RENDER);
		}
	}

	/**
	 * Returns 0 for splash frames, otherwise the value from the native renderer.
	 */
	public static int renderFrame(int width, int height, int fps) {
		if (renderState != RenderPhase.RENDER) {
			NativeGFXsplashscreen(width, height);
			return 0;
		} else return NativeGFXrender(width, height, fps);

	}

	public static RenderPhase getRenderState() {
		return renderState;
	}

	public static void setRenderState(RenderPhase newState) {
		renderState = newState;
	}

}
