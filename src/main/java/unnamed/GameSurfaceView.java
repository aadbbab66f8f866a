/*
 * Renders the game through native code on a GL surface and relays native results and touch input
 * back out. onSurfaceCreated draws the native splash and, on the first context only, picks a
 * compressed texture format from the GL extension list and sends its name to the activity. From
 * the RENDER phase it also queues a native graphics re-init. Each onDrawFrame passes the pending
 * billing state to the native frame call, clears it once it has been consumed, and turns the
 * returned bit flags into handler messages or OpenFeint calls. onTouchEvent forwards pointer
 * events to native input with an action code: 1 down, 2 up, 0 move, 3 cancel.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.NDKwrapper;
import com.ixbevex.mxoffroad.OpenFeintWrapper;
import com.ixbevex.mxoffroad.mxoffroad;
import com.ixbevex.tech.opengl.GLSurfaceView;

import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;

public final class GameSurfaceView extends GLSurfaceView implements FrameRenderer {
    /**
     * Time in ms of the last forwarded move batch. It starts at zero, so the first move is always
     * far past the 16 ms window and is forwarded.
     */
    private long lastTouchTime;

    private mxoffroad game = null;
    /**
     * width and height are replaced by onSurfaceChanged and passed to native code on every frame
     * and on graphics re-init.
     */
    int height;
    int width;
    
    private boolean compressionChecked;

    public GameSurfaceView(mxoffroad activity, int width, int height) {
        super(activity);
        this.lastTouchTime = 0L;
        this.compressionChecked = false;
        this.game = activity;
        this.width = width;
        this.height = height;
        this.setEGLConfigChooser(true);
        this.setPreserveEGLContextOnPause(true);
        // Registers this view as its own renderer, so the surface, size and draw callbacks below
        // drive the native code.
        this.setRenderer(this);
    }

    @Override
    public final void onSurfaceCreated(final GL10 gl10) {
        NDKwrapper.NativeGFXsplashscreen(this.width, this.height);
        NDKwrapper.NativeGFXsplashscreen(this.width, this.height);
        String res;
        // The extension string is probed only for the first context, and the flag keeps later
        // contexts from repeating it. The chosen format name goes to the activity as the obj of
        // message 2.
        if (!this.compressionChecked) {
            // GL_EXTENSIONS is a space-separated list of extension names. A null string here would
            // make the StringTokenizer constructor throw.
            String s = gl10.glGetString(GL10.GL_EXTENSIONS);
            final StringTokenizer st = new StringTokenizer(s);
            res = "etc";
            // The first token matching any listed extension decides the format, and indexOf
            // accepts substrings. For example, "GL_OES_x GL_EXT_texture_compression_s3tc" gives
            // "dxt", while a list with none of them keeps "etc".
            while (st.hasMoreTokens()) {
                final String tok = st.nextToken();
                if (tok.indexOf("GL_IMG_texture_compression_pvrtc") >= 0) {
                    res = "pvr";
                    break;
                }
                if (tok.indexOf("GL_ATI_compressed_texture_atitc") >= 0 || tok.indexOf("GL_ATI_texture_compression_atitc") >= 0 || tok.indexOf("GL_AMD_compressed_ATC_texture") >= 0) {
                    res = "atc";
                    break;
                }
                if (tok.indexOf("GL_EXT_texture_compression_s3tc") >= 0) {
                    res = "dxt";
                    break;
                }
            }
            this.compressionChecked = true;
            final Handler messageHandler = this.game.messageHandler;
            messageHandler.sendMessage(Message.obtain(messageHandler, 2, 0, 0, res));
        }
        // Graphics are re-initialised only from the RENDER phase. The phase moves to NEWCONTEXT
        // before queueing, so later contexts return here instead of queueing initGraphics again.
        if (NDKwrapper.getRenderState() != RenderPhase.RENDER) {
            return;
        }
        NDKwrapper.setRenderState(RenderPhase.NEWCONTEXT);
        this.queueEvent(new Runnable() {
            @Override
            public final void run() {
                // This runs on the GL thread and reads width and height when the event executes,
                // so a size stored by a later onSurfaceChanged is used.
                NDKwrapper.initGraphics(GameSurfaceView.this.width, GameSurfaceView.this.height);
            }
        });
    }

    @Override
    public final void onSurfaceChanged(final int width, final int height) {
        // Only the size is stored here; native code receives it on the next renderFrame call.
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final void onDrawFrame() {
        // billingState is read once, so the value passed to native code is the same value that is
        // reset afterwards. Only a positive value is cleared, which delivers it for a single
        // frame; zero or negative values stay as they are.
        final int billingState = GameApplication.billingState;
        final int flags = NDKwrapper.renderFrame(this.width, this.height, billingState);
        if (billingState > 0) {
            GameApplication.billingState = 0;
        }
        // Each set bit acts on its own, so several actions can fire in one frame. Messages are
        // queued in the order of these checks, not in bit order. For example, flags 0x23 sends
        // message 5, then message 1, then calls login.
        if ((flags & 0x2L) == 0x2L) {
            this.game.messageHandler.sendEmptyMessage(5);
        }
        if ((flags & 0x1L) == 0x1L) {
            this.game.messageHandler.sendEmptyMessage(1);
        }
        if ((flags & 0x4L) == 0x4L) {
            this.game.messageHandler.sendEmptyMessage(6);
        }
        if ((flags & 0x8L) == 0x8L) {
            this.game.messageHandler.sendEmptyMessage(7);
        }
        if ((flags & 0x10L) == 0x10L) {
            this.game.messageHandler.sendEmptyMessage(8);
        }
        if ((flags & 0x800L) == 0x800L) {
            this.game.messageHandler.sendEmptyMessage(9);
        }
        if ((flags & 0x2000L) == 0x2000L) {
            this.game.messageHandler.sendEmptyMessage(11);
        }
        if ((flags & 0x20L) == 0x20L) {
            OpenFeintWrapper.login();
        }
        if ((flags & 0x40L) == 0x40L) {
            OpenFeintWrapper.openDashboard();
        }
        if ((flags & 0x80L) == 0x80L) {
            OpenFeintWrapper.openLeaderboards();
        }
        if ((flags & 0x100L) == 0x100L) {
            OpenFeintWrapper.openAchievements();
        }
        if ((flags & 0x200L) == 0x200L) {
            OpenFeintWrapper.handleFlag0x200();
        }
        if ((flags & 0x400L) == 0x400L) {
            OpenFeintWrapper.handleFlag0x400();
        }
        if ((flags & 0x1000L) == 0x1000L) {
            this.game.messageHandler.sendEmptyMessage(10);
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean res = true;
        final int pointerCount = motionEvent.getPointerCount();
        // An event with no pointers is reported as handled without reaching native code.
        if (pointerCount <= 0) {
        	return true;
        }

        switch (motionEvent.getActionMasked()) {
        // DOWN and UP report only pointer index 0. Extra pointers arrive as POINTER_DOWN and
        // POINTER_UP at their action index.
        case MotionEvent.ACTION_DOWN:
        	NDKwrapper.NativeINPtouch(motionEvent.getPointerId(0), motionEvent.getX(0), motionEvent.getY(0), 1);
        	break;
        case MotionEvent.ACTION_UP:
        	NDKwrapper.NativeINPtouch(motionEvent.getPointerId(0), motionEvent.getX(0), motionEvent.getY(0), 2);
        	break;
        case MotionEvent.ACTION_MOVE:
        	final long currentTimeMillis = System.currentTimeMillis();
        	final long elapsed = currentTimeMillis - this.lastTouchTime;
        	// Throttle move events to roughly one per 16 ms
        	if (elapsed < 16L) {
        		final long remaining = 16L - elapsed;
        		try {
        			// This sleeps out the rest of the 16 ms window on the calling thread, then
        			// drops this move event without forwarding its positions. For example, 10 ms
        			// after the last batch, it sleeps 6 ms.
        			Thread.sleep(Math.max(0L, remaining));
        		}
        		catch (InterruptedException e) {
        			// Restores the interrupt flag so code above this call can still see the
        			// interruption.
        			Thread.currentThread().interrupt();
        		}  
        	}
        	else {
        		// A move event carries the positions of every active pointer, so all of them are
        		// sent with code 0.
        		for (int i = 0; i < pointerCount; ++i) {
        			NDKwrapper.NativeINPtouch(motionEvent.getPointerId(i), motionEvent.getX(i), motionEvent.getY(i), 0);
        		}
        		// The timestamp changes only when a batch is forwarded, so the window is measured
        		// from the last forwarded batch.
        		this.lastTouchTime = currentTimeMillis;
        	}
        	break;
        case MotionEvent.ACTION_POINTER_DOWN:
        	final int downIndex = motionEvent.getActionIndex();
        	NDKwrapper.NativeINPtouch(motionEvent.getPointerId(downIndex), motionEvent.getX(downIndex), motionEvent.getY(downIndex), 1);
        	break;
        case MotionEvent.ACTION_POINTER_UP:
        	final int upIndex = motionEvent.getActionIndex();
        	NDKwrapper.NativeINPtouch(motionEvent.getPointerId(upIndex), motionEvent.getX(upIndex), motionEvent.getY(upIndex), 2);
        	break;
        case MotionEvent.ACTION_CANCEL:
        	// Cancel sends zero coordinates with code 3 and names only the pointer at the action
        	// index.
        	NDKwrapper.NativeINPtouch(motionEvent.getPointerId(motionEvent.getActionIndex()), 0.0f, 0.0f, 3);
        	break;
        default:
        	// Other actions go to the superclass, and its result is returned.
        	res = super.onTouchEvent(motionEvent);
        	break;
        }

        return res;
    } 
}
