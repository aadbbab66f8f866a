/*
 * Tests the game activity and its GameSurfaceView under Robolectric, reading what reached the
 * engine from NativeEngine's counters and lists. Without installed data the first frames draw the
 * splash and probe the GL extensions, and the game hands over to the installer for that texture
 * format; with data written by installData, frames render after initGraphics. Other tests cover
 * frame flags turning into handler messages and OpenFeintWrapper calls, a new context after
 * rendering, touches, keys, the accelerometer and pause, music operations, and the persisted
 * hardware speed. Static state is shared between tests, so the extension list is reset and the
 * game's content cleared after each one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.NDKwrapper;
import com.ixbevex.mxoffroad.OpenFeintWrapper;
import com.ixbevex.mxoffroad.mxoffroad;
import com.ixbevex.tech.AndroidUtils;
import com.ixbevex.tech.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standins.Host;
import standins.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    /**
     * Set by tests that start the game so the After step can clear its content.
     */
    private mxoffroad game;

    @Before
    public void validLicence() {
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        // Each test starts from the first-context render phase with the licence field set.
        NDKwrapper.setRenderState(RenderPhase.FIRSTCONTEXT);
    }

    @After
    public void stopRendering() {
        // Tests change the static extension list, so it goes back to the ETC1 list to keep later
        // tests from seeing a changed one.
        EGLContext.glExtensions = EGLContext.ETC1_EXTENSIONS;
        if (game != null) {
            ((ViewGroup) game.findViewById(android.R.id.content)).removeAllViews();
        }
    }

    private static void installData() throws IOException {
        File dir = new File(GameApplication.getExternalFilesPath());
        dir.mkdirs();
        // A version 1.0 .manifest plus a .sentinel file are what these tests write to count as
        // installed data; without them the game hands over to the installer, as the first test
        // shows.
        try (FileWriter manifest = new FileWriter(new File(dir, ".manifest"))) {
            manifest.write("{\"version\":\"1.0\"}");
        }
        new File(dir, ".sentinel").createNewFile();
    }

    private GameSurfaceView startGame() {
        game = (mxoffroad) Host.start(new Intent(RuntimeEnvironment.getApplication(), mxoffroad.class));
        return gameView();
    }

    private GameSurfaceView gameView() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // onCreate adds the game view to a frame that is the content's first child, so the view is
        // the first child of that first child.
        return (GameSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private GameSurfaceView startRendering() throws IOException {
        installData();
        GameSurfaceView view = startGame();
        // Rendering counts as started once initGraphics ran once and more than one frame reached
        // the engine.
        Host.waitFor(() -> NativeEngine.graphicsInits.get() == 1 && NativeEngine.frames.size() > 1);
        return view;
    }

    @Test
    public void firstFramesDrawTheSplashAndTheProbeAsksForTheDataOfItsFormat() {
        GameSurfaceView view = startGame();
        // With no data the game finishes after the probe: splash frames were drawn but graphics
        // never initialised.
        Host.waitFor(() -> game.isFinishing());
        assertSame(view, SdkLauncher.view);
        assertTrue(NativeEngine.splashFrames.get() > 0);
        assertEquals(0, NativeEngine.graphicsInits.get());
        Intent installer = Host.nextStarted();
        // With the default ETC1 extensions the probe yields "etc", which fills the manifest URL
        // pattern to give this address.
        assertEquals("http://localhost:18080/mxoffroad/etc/manifest.json",
                installer.getStringExtra("InstallerActivity_manifest_url"));
    }

    @Test
    public void probeTakesTheFirstKnownCompressionOfTheExtensionList() {
        game = Robolectric.buildActivity(mxoffroad.class).setup().get();
        // Each row is an extension list and the format expected; the first extension in list order
        // with a known compression wins, so pvrtc before s3tc gives pvr, s3tc before pvrtc gives
        // dxt, and depth24 is passed over.
        String[][] cases = {
            {"GL_OES_depth24 GL_IMG_texture_compression_pvrtc GL_EXT_texture_compression_s3tc", "pvr"},
            {"GL_AMD_compressed_ATC_texture", "atc"},
            {"GL_EXT_texture_compression_s3tc GL_IMG_texture_compression_pvrtc", "dxt"},
            {EGLContext.ETC1_EXTENSIONS, "etc"},
        };
        for (String[] c : cases) {
            EGLContext.glExtensions = c[0];
            // Calling onSurfaceCreated directly runs the probe; idling the main looper delivers
            // message 2 to onTextureFormat, which starts the installer for that format.
            new GameSurfaceView(game, 480, 320).onSurfaceCreated((GL10) EGLContext.newGL());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Host.nextStarted().getStringExtra("InstallerActivity_manifest_url").contains("/" + c[1] + "/"));
        }
    }

    @Test
    public void framesRenderAfterInitGraphicsAndPassAPositiveBillingStateOnce() throws IOException {
        startRendering();
        int before = NativeEngine.frames.size();
        // A billing state of 1 must reach exactly one frame and then read 0 again, while the
        // render phase has reached RENDER.
        GameApplication.billingState = 1;
        Host.waitFor(() -> NativeEngine.frames.size() > before + 2);
        assertEquals(1, NativeEngine.frames.stream().filter(state -> state == 1).count());
        assertEquals(0, GameApplication.billingState);
        assertEquals(RenderPhase.RENDER, NDKwrapper.getRenderState());
    }

    @Test
    public void eachFrameFlagSendsItsMessageOrCallsTheSocialService() throws Exception {
        startRendering();
        // 0x3FFF sets the fourteen low flag bits at once; message 10 is polled for up to ten
        // seconds as the sign that the flags were handled.
        NativeEngine.nextFrameFlags.set(0x3FFF);
        long end = System.currentTimeMillis() + 10000;
        while (!game.messageHandler.hasMessages(10) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        for (int code : new int[] {1, 5, 6, 7, 8, 9, 10, 11}) {
            assertTrue("message " + code, game.messageHandler.hasMessages(code));
        }
        for (String call : new String[] {"login", "openDashboard", "openLeaderboards", "openAchievements",
                "handleFlag0x200", "handleFlag0x400"}) {
            assertTrue(call, OpenFeintWrapper.calls.contains(call));
        }
    }

    @Test
    public void aNewContextAfterRenderingReinitialisesThroughNewContext() throws IOException {
        GameSurfaceView view = startRendering();
        ViewGroup frame = (ViewGroup) view.getParent();
        // Removing and re-adding the view and creating fresh surfaces gives the render thread a
        // new context, which the engine must see through newContext once without a second
        // initGraphics.
        frame.removeView(view);
        frame.addView(view);
        Host.createSurfaces(game);
        Host.waitFor(() -> NativeEngine.newContexts.get() == 1);
        assertEquals(1, NativeEngine.graphicsInits.get());
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per pointer and each pointer's id is its index, so
        // touch(ACTION_MOVE, 11, 21, 31, 41) makes pointers 0 at (11,21) and 1 at (31,41).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineAndQuickMovesAreThrottled() {
        GameSurfaceView view = startGame();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22, 32, 42));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12, 22, 32, 42));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22));
        view.onTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 50, 60));

        // Each row is pointer id, x, y and an action code: 1 down, 0 move, 2 up, 3 cancel with
        // zeroed coordinates. The second move sends nothing as it comes too soon after the first,
        // and ACTION_OUTSIDE sends nothing either.
        float[][] expected = {{0, 10, 20, 1}, {1, 30, 40, 1}, {0, 11, 21, 0}, {1, 31, 41, 0},
            {1, 32, 42, 2}, {0, 12, 22, 2}, {0, 0, 0, 3}};
        assertEquals(expected.length, NativeEngine.touches.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], NativeEngine.touches.get(i), 0);
        }
    }

    @Test
    public void keysTheAccelerometerAndPauseReachTheEngine() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adding an accelerometer lets onResume find one and register the activity for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<mxoffroad> controller = Robolectric.buildActivity(mxoffroad.class).setup();
        game = controller.get();

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Each key row is the down flag, the key code and the unicode character.
        assertArrayEquals(new int[] {1, KeyEvent.KEYCODE_A, 'a'}, NativeEngine.keys.get(0));
        assertArrayEquals(new int[] {0, KeyEvent.KEYCODE_A, 'a'}, NativeEngine.keys.get(1));

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.8f, -1f}).build());
        assertArrayEquals(new float[] {0.5f, 9.8f, -1f}, NativeEngine.accelerometer, 0);

        // Pausing must call the native pause once, disable rendering and unregister the listener;
        // resuming enables rendering again.
        controller.pause();
        assertEquals(1, NativeEngine.pauses.get());
        assertFalse(GLSurfaceView.isRenderingEnabled(gameView()));
        assertFalse(shadowOf(sensors).hasListener(game));
        controller.resume();
        assertTrue(GLSurfaceView.isRenderingEnabled(gameView()));
    }

    @Test
    public void musicOperationsActOnThePlayerOnTheGameThread() {
        startGame();
        MediaPlayer player = ReflectionHelpers.getStaticField(GameApplication.class, "mediaPlayer");
        String song = "/sdcard/music/track1.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // Playback starts only after the main looper is idled, so music operations are posted
        // rather than run at once.
        GameApplication.MusicOperation(4, 0, song);
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        GameApplication.MusicOperation(2, 0, null);
        // After operations 2 and 3 the player is stopped with a left volume of 0.25; then 1 plays
        // again and 0 stops.
        GameApplication.MusicOperation(3, 0.25f, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);

        GameApplication.MusicOperation(1, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        GameApplication.MusicOperation(0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());

        GameApplication.MusicOperation(4, 0, song);
        // The media info gives the song 5000 ms, so idling six seconds plays past its end and the
        // engine hears of the finish once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, NativeEngine.musicFinished.get());
    }

    @Test
    public void hardwareSpeedIsPersistedAndReadBackAfterARestart() {
        // A speed of -3 is stored as 0, both in the value read back and in the game_hw_speed
        // preference.
        GameApplication.SetHardwareSpeed(-3);
        assertEquals(0, GameApplication.GetHardwareSpeed());
        assertEquals(0, AndroidUtils.getPreferences().getInt("game_hw_speed", -1));

        GameApplication.SetHardwareSpeed(2);
        // Clearing the static fields and running the application's onCreate again shows that a
        // speed of 2 is read back from the preferences.
        ReflectionHelpers.setStaticField(GameApplication.class, "hardwareSpeed", 0);
        ReflectionHelpers.setStaticField(GameApplication.class, "hardwareSpeedSet", false);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(2, GameApplication.GetHardwareSpeed());
    }
}
