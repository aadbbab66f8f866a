package com.ixbevex.mxoffroad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.ixbevex.tech.AndroidUtils;
import com.ixbevex.tech.app.MainActivity;
import com.ixbevex.tech.installer.InstallerActivity;
import com.ixbevex.tech.opengl.GLSurfaceView;

import unnamed.GameSurfaceView;
import unnamed.InstallerNotification;
import unnamed.ViewRefreshTask;

/**
 * The game activity. Once the requirements are met it shows the game view, passes keys, the
 * accelerometer and pauses on to the engine, and takes the game view's messages.
 */
public class mxoffroad extends MainActivity implements SensorEventListener {

    /**
     * Message 2 carries the texture format the GL thread found. The other codes the game view
     * sends have no handling here.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                onTextureFormat((String) msg.obj);
            }
        }
    };

    private GameSurfaceView view = null;
    private SensorManager sensorManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameApplication.setCurrentActivity(this);
        if (!GameApplication.checkRequirements(this)) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        view = new GameSurfaceView(this, metrics.widthPixels, metrics.heightPixels);
        createContentFrame().addView(view);
        postToHandler(new ViewRefreshTask(view));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * The data for the found texture format is installed first. Until it is, the installer takes
     * over and starts this activity again afterwards.
     */
    private void onTextureFormat(String format) {
        if (InstallerActivity.ensureInstalled(this,
                new InstallerNotification(GameApplication.getExternalFilesPath()),
                String.format(getString(R.string.data_manifest_url), format),
                getString(R.string.data_version),
                GameApplication.getCachePath(),
                AndroidUtils.GetUserAgent(),
                getString(R.string.data_asset_path))) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    NDKwrapper.initGraphics(view.getWidth(), view.getHeight());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (view != null) {
            GLSurfaceView.setRenderingEnabled(view, true);
            view.onResume();
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NDKwrapper.NativeAPPpause();
        if (view != null) {
            GLSurfaceView.setRenderingEnabled(view, false);
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NDKwrapper.NativeINPkey(true, keyCode, event.getUnicodeChar());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        NDKwrapper.NativeINPkey(false, keyCode, event.getUnicodeChar());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        NDKwrapper.NativeINPaccelerometer(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // the engine takes the values only
    }
}
