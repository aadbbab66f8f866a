/*
 * Runs the game's launch path and checks where it ends. Host starts activities and reports the
 * intents they start. abortDialogAfterGameStart starts the game activity, expects it to finish at
 * once, then starts the activity it handed off to, the abort dialog. Tests vary the licence flag,
 * the CPU ABI, the external storage state and the cache path, and compare the dialog's title and
 * message with string resources. The full launch test also checks the stored preferences, the
 * device id and the arguments passed to native engine init.
 */
package com.ixbevex.mxoffroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.ixbevex.tech.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standins.Host;
import standins.MarketBillingService;
import standins.NativeEngine;
import unnamed.DeviceId;
import unnamed.SdkLauncher;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Activity abortDialogAfterGameStart() {
        Activity game = Host.start(new Intent(RuntimeEnvironment.getApplication(), mxoffroad.class));
        // A game activity that finishes during start is how a failed start check shows; the next
        // started intent is the abort dialog.
        assertTrue(game.isFinishing());
        return Host.start(Host.nextStarted());
    }

    private static void assertDialog(int title, int message) {
        // Both the title and the message must equal the resolved resources, so a dialog built from
        // other strings fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchRunsTheApplicationAndEndsOnTheLicenceAbortDialog() {
        // With the licence flag at its default, a full launch ends on AbortDialog with the default
        // texts, but the work before the licence check has already run.
        Activity last = Host.launch();

        assertEquals(AbortDialog.class, last.getClass());
        assertDialog(R.string.abort_default_title, R.string.abort_default_message);

        SharedPreferences preferences = AndroidUtils.getPreferences();
        // Launch has written both the install date and the device hwid into the shared
        // preferences.
        assertNotNull(preferences.getString("install_date", null));
        assertNotNull(preferences.getString("device_hwid", null));
        String deviceId = GameApplication.getDeviceUuid();
        // One uuid is shared: DeviceId, the SDK launcher and the fifth native init argument all
        // get the same value.
        assertEquals(DeviceId.getUuid().toString(), deviceId);
        assertEquals(deviceId, SdkLauncher.deviceId);
        assertTrue(OpenFeintWrapper.calls.contains("initialize"));
        String[] init = NativeEngine.init;
        // Native init receives, in this order, the APK path, the files directory, the cache path,
        // the external files path and the device id.
        assertEquals(last.getPackageResourcePath(), init[0]);
        assertEquals(last.getFilesDir().getAbsolutePath(), init[1]);
        assertEquals(GameApplication.getCachePath(), init[2]);
        assertEquals(GameApplication.getExternalFilesPath(), init[3]);
        assertEquals(deviceId, init[4]);
        // the market billing service is bound: it answers
        assertFalse(InAppBillingWrapper.isBillingSupported());
        assertEquals(1, MarketBillingService.INSTANCE.requests.size());
    }

    @Test
    public void anUnsupportedAbiShowsThePlatformTexts() {
        // An ABI the game does not accept makes the start check fail with the platform texts.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        abortDialogAfterGameStart();
        assertDialog(R.string.abort_platform_title, R.string.abort_platform_message);
    }

    @Test
    public void storageThatCannotBeWrittenShowsTheStorageTexts() {
        // Unmounted and read-only storage are both rejected; each round starts a new game and
        // checks the newest dialog.
        for (String state : new String[] {Environment.MEDIA_UNMOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
            ShadowEnvironment.setExternalStorageState(state);
            abortDialogAfterGameStart();
            assertDialog(R.string.abort_storage_title, R.string.abort_storage_message);
        }
    }

    @Test
    public void missingPathsShowTheDefaultTextsEvenWithAValidLicence() {
        // A valid licence is not enough: with the cache path null the start check still fails, and
        // the dialog shows the default texts.
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        ReflectionHelpers.setStaticField(GameApplication.class, "cachePath", null);
        abortDialogAfterGameStart();
        assertDialog(R.string.abort_default_title, R.string.abort_default_message);
    }

    @Test
    public void abortDialogOkFinishesIt() {
        Activity dialog = abortDialogAfterGameStart();
        // The click handler runs only once the main looper idles; after that the dialog activity
        // is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }
}
