/*
 * Runs the data installer end to end under Robolectric. Before each test a temporary folder gets a
 * 7z archive holding one random 200000-byte track and a version 1.0 manifest naming it, and
 * DataServer serves that folder; the server is closed after each test. Each test starts the game
 * until it hands over to InstallerActivity, presses dialog buttons, and checks the HTTP requests
 * made and the files left behind. Tests that break a download wait for the "download stopped"
 * dialog, then press its positive button to retry.
 */
package com.ixbevex.tech.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.NDKwrapper;
import com.ixbevex.mxoffroad.R;
import com.ixbevex.mxoffroad.mxoffroad;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standins.DataServer;
import standins.Host;
import standins.NativeEngine;
import unnamed.RenderPhase;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final String DATA = "/mxoffroad/etc/";

    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();

    private DataServer server;
    /**
     * Filled from a Random seeded with 7, so the bytes are the same in every run; the installed
     * file must match them byte for byte.
     */
    private final byte[] track = new byte[200000];
    private final Context context = RuntimeEnvironment.getApplication();
    private InstallerActivity installer;

    @Before
    public void serveData() throws IOException {
        // Set before any activity is created, so the game sees them from its first onCreate.
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        NDKwrapper.setRenderState(RenderPhase.FIRSTCONTEXT);
        new Random(7).nextBytes(track);
        File dir = serverRoot.newFolder("mxoffroad", "etc");
        // The archive holds a single entry, tracks/track1.dat, and its extracted copy is what the
        // tests compare with track.
        try (SevenZOutputFile archive = new SevenZOutputFile(new File(dir, "data1.7z"))) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("tracks/track1.dat");
            entry.setSize(track.length);
            archive.putArchiveEntry(entry);
            archive.write(track);
            archive.closeArchiveEntry();
        }
        writeManifest("1.0");
        server = new DataServer(serverRoot.getRoot());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void writeManifest(String version) throws IOException {
        // The JSON is built by hand, with the archive URL relative to the manifest's folder; for
        // version 1.0 it reads
        // {"version":"1.0","archives":[{"url":"data1.7z","uncompressed":200000}]}.
        String json = "{\"version\":\"" + version + "\",\"archives\":[{\"url\":\"data1.7z\",\"uncompressed\":"
                + track.length + "}]}";
        Files.write(new File(serverRoot.getRoot(), DATA + "manifest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The game finds no data and hands over to the installer, which shows its prompt. */
    private void launchUntilThePrompt() {
        // The game finishes once it finds no data, and the intent it started next is the
        // installer's, which is then started here.
        mxoffroad game = (mxoffroad) Host.start(new Intent(context, mxoffroad.class));
        Host.waitFor(game::isFinishing);
        installer = (InstallerActivity) Host.start(Host.nextStarted());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the click's listener and whatever it posted before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForDownloadStopped() {
        // Waits until the installer shows a dialog, then requires its title to be the "download
        // stopped" string rather than some other dialog.
        Host.waitFor(() -> installer.dialog != null);
        assertEquals(context.getString(R.string.download_activity_download_stopped),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private File installed(String name) {
        // Installed files are looked up under the external files path; the downloaded archive goes
        // to the cache path, where the success test requires it to be gone afterwards.
        return new File(GameApplication.getExternalFilesPath(), name);
    }

    @Test
    public void promptDownloadAndInstallThenTheGameStartsAgainWithItsData() throws IOException {
        launchUntilThePrompt();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(context.getString(R.string.installer_activity_initial_prompt), 370),
                shadowOf(prompt).getMessage().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(installer::isFinishing);

        // The order is fixed: the manifest first, then a HEAD of the archive, then the GET of the
        // archive itself.
        assertEquals("GET " + DATA + "manifest.json", server.requests.get(0));
        assertEquals("HEAD " + DATA + "data1.7z", server.requests.get(1));
        assertEquals("GET " + DATA + "data1.7z", server.requests.get(2));
        assertArrayEquals(track, Files.readAllBytes(installed("tracks/track1.dat").toPath()));
        // After success .manifest exists and .manifest_temp does not, so the temporary manifest
        // was replaced rather than left behind.
        assertTrue(installed(".manifest").exists());
        assertFalse(installed(".manifest_temp").exists());
        assertFalse(new File(GameApplication.getCachePath(), "data1.7z").exists());
        // data/placeholder.txt is not in the served archive, yet it must be installed next to the
        // track.
        assertEquals("placeholder game data\n",
                new String(Files.readAllBytes(installed("data/placeholder.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(installed(".sentinel").exists());
        assertEquals(context.getString(R.string.installer_activity_title) + " (2 of 2)", installer.statusView.getText());

        // On success the installer starts the game again, which now finds its data and initialises
        // graphics exactly once.
        Intent again = Host.nextStarted();
        assertEquals(mxoffroad.class.getName(), again.getComponent().getClassName());
        Host.start(again);
        Host.waitFor(() -> NativeEngine.graphicsInits.get() == 1);
    }

    private void resumeABrokenDownload(boolean ignoreRange) throws IOException {
        // cutNextArchive makes the server break off the next archive response; the retry must then
        // ask for the rest of the file.
        server.cutNextArchive = true;
        server.ignoreRange = ignoreRange;
        launchUntilThePrompt();
        click(DialogInterface.BUTTON_POSITIVE);
        waitForDownloadStopped();

        click(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(installer::isFinishing);
        long archiveLength = new File(serverRoot.getRoot(), DATA + "data1.7z").length();
        // Uses integer division: for a 1001-byte archive the expected header is bytes=500-1000,
        // the end being the length minus one.
        assertTrue(server.requests.contains("GET " + DATA + "data1.7z bytes=" + archiveLength / 2 + "-" + (archiveLength - 1)));
        assertArrayEquals(track, Files.readAllBytes(installed("tracks/track1.dat").toPath()));
    }

    @Test
    public void aBrokenDownloadResumesWithARangeRequestAfterRetry() throws IOException {
        resumeABrokenDownload(false);
    }

    @Test
    public void aServerThatIgnoresRangeStillEndsWithTheRightFile() throws IOException {
        // With ignoreRange the server answers the range request with the whole file, and the
        // installed track must still be identical.
        resumeABrokenDownload(true);
    }

    @Test
    public void aVersionMismatchOrAFailedRequestStopsTheDownloadAndRetryStartsAgain() throws IOException {
        // A manifest version of 0.9 does not match, so the download stops and the dialog shows the
        // default error message.
        writeManifest("0.9");
        launchUntilThePrompt();
        click(DialogInterface.BUTTON_POSITIVE);
        waitForDownloadStopped();
        assertEquals(context.getString(R.string.installer_activity_error_default),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        writeManifest("1.0");
        File archive = new File(serverRoot.getRoot(), DATA + "data1.7z");
        File away = new File(serverRoot.getRoot(), "away.7z");
        // Moving the archive away makes its HEAD request fail, which also stops the download;
        // moving it back lets the third try finish.
        assertTrue(archive.renameTo(away));
        click(DialogInterface.BUTTON_POSITIVE);
        waitForDownloadStopped();
        assertTrue(server.requests.contains("HEAD " + DATA + "data1.7z"));

        assertTrue(away.renameTo(archive));
        click(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(installer::isFinishing);
        assertTrue(installed(".sentinel").exists());
    }

    @Test
    public void tooLittleSpaceShowsTheStorageErrorWithItsSize() {
        // Registers 100 blocks with 1 free and 1 available for the cache path, so the installer
        // reports the storage error with "370 MB".
        ShadowStatFs.registerStats(GameApplication.getCachePath(), 100, 1, 1);
        launchUntilThePrompt();
        click(DialogInterface.BUTTON_POSITIVE);
        waitForDownloadStopped();
        assertEquals(String.format(context.getString(R.string.installer_activity_error_storage), "370 MB"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
