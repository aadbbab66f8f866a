/*
 * Render phases that GameSurfaceView reads and sets through NDKwrapper when a GL context is
 * created.
 */
package unnamed;

public enum RenderPhase {
	FIRSTCONTEXT,
	NEWCONTEXT,
	RENDER;
}
