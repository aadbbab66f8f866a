package standins;

import com.ixbevex.mxoffroad.NDKwrapper;
import com.ixbevex.tech.AndroidWebRequest;
import com.ixbevex.tech.NativeDelegate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine (libndkwrapper with libfmodex), which is not here: it
 * serves the native methods of NDKwrapper, and with its nested shadows those of AndroidWebRequest
 * and NativeDelegate. It keeps what the game hands it (paths, keys, touches, the
 * accelerometer, frames drawn) and gives back neutral values: frame flags are 0 unless its caller,
 * acting as the engine, sets them for the next frame.
 */
@Implements(NDKwrapper.class)
public class NativeEngine {
    /** resourcePath, filePath, cachePath, extFilePath, deviceId, language of the last start. */
    public static volatile String[] init;
    /** {isDown ? 1 : 0, keyCode, charCode} */
    public static final List<int[]> keys = new CopyOnWriteArrayList<int[]>();
    /** {touchNo, x, y, status} */
    public static final List<float[]> touches = new CopyOnWriteArrayList<float[]>();
    public static volatile float[] accelerometer;
    /** The third argument of each rendered frame. */
    public static final List<Integer> frames = new CopyOnWriteArrayList<Integer>();
    public static final AtomicInteger splashFrames = new AtomicInteger();
    public static final AtomicInteger graphicsInits = new AtomicInteger();
    public static final AtomicInteger newContexts = new AtomicInteger();
    public static final AtomicInteger pauses = new AtomicInteger();
    public static final AtomicInteger musicFinished = new AtomicInteger();
    /** What the next rendered frame answers; set by the caller acting as the engine. */
    public static final AtomicInteger nextFrameFlags = new AtomicInteger();

    /** A new process starts with a new engine. */
    static void reset() {
        WebRequest.received.reset();
        WebRequest.reads.clear();
        WebRequest.body.clear();
        WebRequest.cancel = false;
        init = null;
        keys.clear();
        touches.clear();
        accelerometer = null;
        frames.clear();
        splashFrames.set(0);
        graphicsInits.set(0);
        newContexts.set(0);
        pauses.set(0);
        musicFinished.set(0);
        nextFrameFlags.set(0);
    }

    @Implementation
    protected static void NativeAPPinit(String resourcePath, String filePath, String cachePath, String extFilePath,
            String deviceId, String language) {
        init = new String[] {resourcePath, filePath, cachePath, extFilePath, deviceId, language};
    }

    @Implementation
    protected static void NativeAPPpoll() {
    }

    @Implementation
    protected static void NativeAPPpause() {
        pauses.incrementAndGet();
    }

    @Implementation
    protected static void NativeAPPmusicfinished() {
        musicFinished.incrementAndGet();
    }

    @Implementation
    protected static void NativeGFXnewcontext(int width, int height) {
        newContexts.incrementAndGet();
    }

    @Implementation
    protected static int NativeGFXsplashscreen(int width, int height) {
        splashFrames.incrementAndGet();
        return 0;
    }

    @Implementation
    protected static int NativeGFXrender(int width, int height, int fps) {
        frames.add(fps);
        return nextFrameFlags.getAndSet(0);
    }

    @Implementation
    protected static void NativeGFXinit(int width, int height) {
        graphicsInits.incrementAndGet();
    }

    @Implementation
    protected static void NativeINPkey(boolean isDown, int keyCode, int charCode) {
        keys.add(new int[] {isDown ? 1 : 0, keyCode, charCode});
    }

    @Implementation
    protected static void NativeINPtouch(int touchNo, float x, float y, int status) {
        touches.add(new float[] {touchNo, x, y, status});
    }

    @Implementation
    protected static void NativeINPaccelerometer(float x, float y, float z) {
        accelerometer = new float[] {x, y, z};
    }

    /**
     * The engine's side of AndroidWebRequest: it keeps the bytes and the {status, amount,
     * totalAmount} of each read, and writes the request body from the chunks its caller queues.
     * cancel makes it answer a read with 0 and a write with -1.
     */
    @Implements(AndroidWebRequest.class)
    public static class WebRequest {
        public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        public static final List<int[]> reads = new CopyOnWriteArrayList<int[]>();
        public static final Queue<byte[]> body = new ConcurrentLinkedQueue<byte[]>();
        public static volatile boolean cancel;

        @Implementation
        protected static int ReadFromServer(AndroidWebRequest webRequest, long requestId, int status, int amount,
                ByteBuffer data, int totalAmount) {
            reads.add(new int[] {status, amount, totalAmount});
            if (data != null) {
                byte[] bytes = new byte[amount];
                ((ByteBuffer) data.duplicate().position(0)).get(bytes);
                synchronized (received) {
                    received.write(bytes, 0, amount);
                }
            }
            return cancel ? 0 : 1;
        }

        @Implementation
        protected static int WriteToServer(AndroidWebRequest webRequest, long requestId, ByteBuffer data) {
            if (cancel) {
                return -1;
            }
            byte[] chunk = body.poll();
            if (chunk == null) {
                return 0;
            }
            ByteBuffer start = data.duplicate();
            start.clear();
            start.put(chunk);
            return chunk.length;
        }
    }

    /** The engine's side of NativeDelegate: the target it handed out is the function to call. */
    @Implements(NativeDelegate.class)
    public static class Delegate {
        @Implementation
        @SuppressWarnings("unchecked")
        protected Object Invoke(Object target, Object[] args) {
            return ((Function<Object[], Object>) target).apply(args);
        }
    }
}
