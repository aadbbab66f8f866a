package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of running the game in Robolectric, done as Android's system does it: external
 * storage mounted with free space, the market's billing service there to bind, each SurfaceView's
 * surface created at its size, and each activity the app starts started in turn.
 */
public final class Host {

    /** Before the application's onCreate. */
    public static void prepare(Application application) {
        NativeEngine.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ShadowApplication shadow = shadowOf(application);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(MarketBillingService.ACTION).setPackage("com.android.vending"),
                MarketBillingService.COMPONENT, MarketBillingService.INSTANCE);
    }

    /** Starts the launcher activity, then each activity started after it; answers the last. */
    public static Activity launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity last = null;
        for (; intent != null && intent.getComponent() != null; intent = nextStarted()) {
            last = start(intent);
            System.out.println(screen(last));
        }
        return last;
    }

    /** The next activity intent the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, with its surfaces. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            createSurfaces(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** Creates the surface of each SurfaceView on the activity's screen, at the view's size. */
    public static void createSurfaces(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
                int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
                }
            }
        }
    }

    /** Runs the main thread's messages until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the screen shows: the activity, its showing dialog's texts and buttons, its texts. */
    public static String screen(Activity activity) {
        StringBuilder s = new StringBuilder("activity: ").append(activity.getClass().getName());
        if (activity.isFinishing()) {
            s.append(" (finished)");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            s.append("\n  dialog: ").append(shadowOf(alert).getTitle());
            s.append("\n  message: ").append(shadowOf(alert).getMessage());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    s.append("\n  button: ").append(button.getText());
                }
            }
        }
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                s.append("\n  text: ").append(((TextView) view).getText());
            }
        }
        return s.toString();
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }
}
