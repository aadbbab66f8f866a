/*
 * Tests the services the engine uses through a running game activity: video playback, the support
 * email form, HTTP requests handed to the engine, system text rendering into bitmaps, the native
 * nonce provider and the ManifestUtils helpers. Setup marks the licence valid so the game activity
 * is created rather than aborted, and several services take it as their context. Web requests run
 * against a local HttpServer on the loopback address. The engine side of each request is read back
 * from WebRequest's static fields: the received bytes, the queued body chunks, the read log and
 * the cancel flag.
 */
package com.ixbevex.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ixbevex.mxoffroad.GameApplication;
import com.ixbevex.mxoffroad.mxoffroad;
import com.ixbevex.tech.opengl.ManifestUtils;
import com.ixbevex.tech.services.NativeNonceProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Document;

import standins.Host;
import standins.NativeEngine.WebRequest;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private mxoffroad game;

    @Before
    public void runningGame() {
        ReflectionHelpers.setStaticField(GameApplication.class, "licenseValid", true);
        game = Robolectric.buildActivity(mxoffroad.class).setup().get();
    }

    /**
     * Queues the video activity with a file URI in windowed or full-screen mode, then starts the
     * intent the game handed off. It checks that the VideoView, the first child of a LinearLayout
     * under the content view, plays that URI. It also checks that the window's full-screen flag
     * matches the mode.
     */
    private VideoActivity startVideo(boolean fullscreen) {
        if (fullscreen) {
            VideoActivity.queueStartFullscreen(game, "file:///sdcard/intro.mp4");
        } else {
            VideoActivity.queueStart(game, "file:///sdcard/intro.mp4");
        }
        VideoActivity video = (VideoActivity) Host.start(Host.nextStarted());
        VideoView view = (VideoView) ((LinearLayout) ((android.view.ViewGroup) video.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals("file:///sdcard/intro.mp4", shadowOf(view).getVideoURIString());
        assertEquals(fullscreen,
                (video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        return video;
    }

    @Test
    public void videoOpensWithItsVideoAndFinishesOnCompletionOrBack() {
        VideoActivity video = startVideo(false);
        // The end of playback finishes the activity, and so does back in full-screen mode.
        video.onCompletion(null);
        assertTrue(video.isFinishing());

        video = startVideo(true);
        video.onBackPressed();
        assertTrue(video.isFinishing());

        // Created from an intent with no video URI, the activity finishes itself inside onCreate.
        Activity bare = Robolectric.buildActivity(VideoActivity.class, new Intent(game, VideoActivity.class)).create().get();
        assertTrue(bare.isFinishing());
        // a device's ActivityThread refuses an onCreate that left this false
        assertTrue((Boolean) ReflectionHelpers.getField(bare, "mCalled"));
    }

    /**
     * Each temp file holds its own name as content, so a copy can be traced to its source by
     * reading it.
     */
    private String file(String name) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static Intent emailSent() {
        // The email form starts a chooser, and the send intent to inspect is the chooser's
        // EXTRA_INTENT.
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void supportEmailCarriesItsFieldsAndCopiesOfItsAttachments() throws IOException {
        EmailActivity email = new EmailActivity();
        email.SetToRecipients(new String[] {"support@example.com"});
        email.SetSubject("Crash report");
        email.SetBody("The game stopped.", false);
        email.AddAttachment(file("log.txt"), "text/plain", null);
        // The third argument gives the attachment a new name; null keeps the file's own name.
        email.AddAttachment(file("save.dat"), "text/plain", "savegame.dat");
        email.ShowEmailForm();

        Intent sent = emailSent();
        assertArrayEquals(new String[] {"support@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Crash report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The game stopped.", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", sent.getType());
        ArrayList<Uri> attached = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are copied into the game's external cache directory under their attachment
        // names. Here save.dat becomes savegame.dat but still holds the text save.dat.
        File cache = game.getExternalCacheDir();
        assertEquals(Uri.fromFile(new File(cache, "log.txt")), attached.get(0));
        assertEquals(Uri.fromFile(new File(cache, "savegame.dat")), attached.get(1));
        assertEquals("save.dat", new String(Files.readAllBytes(new File(cache, "savegame.dat").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void attachmentsGetOneMimeTypeAndMissingOrUnreadableFilesAreSkipped() throws IOException {
        // Each case lists two attachments as name and type, then the expected intent type and
        // stream count. Equal types are kept as they are. Types that share a top-level type become
        // that type with a wildcard, and different top-level types become multipart/mixed. Missing
        // paths and a directory are skipped, and the type comes from what remains. With both
        // skipped, the type is text/plain and the count 0.
        String[][][] cases = {
            {{"a.png", "image/png"}, {"b.png", "image/png"}, {"image/png", "2"}},
            {{"c.png", "image/png"}, {"d.jpg", "image/jpeg"}, {"image/*", "2"}},
            {{"e.png", "image/png"}, {"f.txt", "text/plain"}, {"multipart/mixed", "2"}},
            {{"missing.txt", "text/plain"}, {"g.png", "image/png"}, {"image/png", "1"}},
            {{"missing.txt", "text/plain"}, {"missing2.txt", "text/plain"}, {"text/plain", "0"}},
            {{"unreadable", "text/plain"}, {"h.txt", "text/plain"}, {"text/plain", "1"}},
        };
        for (String[][] c : cases) {
            EmailActivity email = new EmailActivity();
            for (int i = 0; i < 2; i++) {
                // Names starting with missing become paths that are never created, unreadable
                // becomes a directory, and any other name becomes a real file.
                String path = c[i][0].startsWith("missing") ? new File(folder.getRoot(), c[i][0]).getPath()
                        : c[i][0].equals("unreadable") ? folder.newFolder(c[i][0]).getPath() : file(c[i][0]);
                email.AddAttachment(path, c[i][1], null);
            }
            email.ShowEmailForm();
            Intent sent = emailSent();
            assertEquals(c[2][0], sent.getType());
            ArrayList<Uri> attached = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // With no attachment left, the stream extra may be absent, so a null list counts as 0.
            assertEquals(Integer.parseInt(c[2][1]), attached == null ? 0 : attached.size());
        }
    }

    /** A local server: /echo answers 200 with the request's method, X-Game header and body. */
    private static HttpServer webServer() throws IOException {
        // Port 0 lets the system pick a free port; request() reads the chosen port back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only /echo echoes; every other path gets 404 with the body missing.
            boolean echo = exchange.getRequestURI().getPath().equals("/echo");
            // The echo reads method, X-Game header, Transfer-Encoding header and body, separated
            // by spaces. An absent header prints as null, so a plain GET gives GET mx null
            // followed by a space, which is 12 bytes.
            byte[] answer = (echo ? exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
                    + " " + exchange.getRequestHeaders().getFirst("Transfer-Encoding") + " " + body : "missing")
                    .getBytes(StandardCharsets.UTF_8);
            // Every response carries X-Track: dunes, so the test can check that response headers
            // reach the request object.
            exchange.getResponseHeaders().add("X-Track", "dunes");
            exchange.sendResponseHeaders(echo ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static AndroidWebRequest request(HttpServer server, String path, String method) {
        // Every request built here sends the single header X-Game: mx.
        LinkedList<BasicNameValuePair> headers = new LinkedList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("X-Game", "mx"));
        return new AndroidWebRequest("http://127.0.0.1:" + server.getAddress().getPort() + path, method, headers);
    }

    private static String received() {
        // Returns the bytes the engine received and then clears them, so each check sees only the
        // latest answer.
        String text = new String(WebRequest.received.toByteArray(), StandardCharsets.UTF_8);
        WebRequest.received.reset();
        return text;
    }

    @Test
    public void webRequestsSendHeadersAndBodyAndHandTheAnswerToTheEngine() throws IOException {
        HttpServer server = webServer();
        try {
            AndroidWebRequest get = request(server, "/echo", "GET");
            assertEquals(AndroidWebRequest.RETCODE_SUCCESS, get.Execute(1));
            assertEquals("GET mx null ", received());
            assertEquals(200, get.GetResponseCode());
            // The 12-byte echo gives a response size of 12, and the first entry in the read log is
            // STATUS_ONGOING, 12, 12.
            assertEquals(12, get.GetResponseSize());
            // The server writes header names with only the first letter upper-case, so X-Track
            // comes back as X-track.
            assertTrue(get.GetResponseHeaders().toString().contains("X-track=dunes"));
            assertArrayEquals(new int[] {AndroidWebRequest.STATUS_ONGOING, 12, 12}, WebRequest.reads.get(0));

            // Queued body chunks are sent in order and joined, lap=1 then &time=61. Without
            // chunked sending, no Transfer-Encoding header is sent.
            WebRequest.body.add("lap=1".getBytes(StandardCharsets.UTF_8));
            WebRequest.body.add("&time=61".getBytes(StandardCharsets.UTF_8));
            assertEquals(AndroidWebRequest.RETCODE_SUCCESS, request(server, "/echo", "POST").Execute(2));
            assertEquals("POST mx null lap=1&time=61", received());

            WebRequest.body.add("lap=2".getBytes(StandardCharsets.UTF_8));
            AndroidWebRequest chunked = request(server, "/echo", "POST");
            // Chunked sending makes the request carry Transfer-Encoding: chunked, which the echo
            // reports.
            chunked.SetSendChunkedData(true);
            assertEquals(AndroidWebRequest.RETCODE_SUCCESS, chunked.Execute(3));
            assertEquals("POST mx chunked lap=2", received());

            AndroidWebRequest missing = request(server, "/nothing", "GET");
            // A 404 still counts as a completed request; the status code and body are passed on as
            // for a 200.
            assertEquals(AndroidWebRequest.RETCODE_SUCCESS, missing.Execute(4));
            assertEquals(404, missing.GetResponseCode());
            assertEquals("missing", received());

            // With the cancel flag set, Execute returns the cancelled code instead of success.
            WebRequest.cancel = true;
            assertEquals(AndroidWebRequest.RETCODE_FAILED_CANCELLED, request(server, "/echo", "GET").Execute(5));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRefusedConnectionFailsTheReadAndTheRequest() throws IOException {
        int port;
        // The socket is bound to a free loopback port and then closed, leaving nothing listening
        // there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AndroidWebRequest refused = new AndroidWebRequest("http://127.0.0.1:" + port + "/", "GET", null);
        assertEquals(AndroidWebRequest.RETCODE_FAILED_NETWORK, refused.Execute(6));
        // A refused connection also puts STATUS_FAILED in the last entry of the read log.
        assertEquals(AndroidWebRequest.STATUS_FAILED, WebRequest.reads.get(WebRequest.reads.size() - 1)[0]);
    }

    /** The colour of the most opaque pixel. */
    private static int ink(Bitmap bitmap) {
        // Starts from 0, whose alpha is 0, and keeps the first pixel with a higher alpha. The
        // shift with >>> 24 takes the alpha byte unsigned, so a fully opaque pixel compares as 255
        // rather than as a negative int. If every pixel is transparent, the result is 0.
        int best = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) >>> 24) > (best >>> 24)) {
                    best = bitmap.getPixel(x, y);
                }
            }
        }
        return best;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textIsDrawnInTheTopAndBottomColoursIntoReusedBitmaps() {
        // Colours are passed as RGBA and read back as ARGB: top 0xFF0000FF is red, coming back as
        // 0xFFFF0000, and bottom 0x0000FFFF is blue, coming back as 0xFF0000FF.
        SystemTextRenderer.JavaRenderedData data = SystemTextRenderer.RenderText("MX 2", "sans-serif", 20f, 0xFF0000FF, 0x0000FFFF);
        // The line height equals the font size of 20.
        assertEquals(20, data.height);
        assertEquals(data.width, data.topBitmap.getWidth());
        assertEquals(0xFFFF0000, ink(data.topBitmap));
        assertEquals(0xFF0000FF, ink(data.bottomBitmap));
        Bitmap top = data.topBitmap;

        data = SystemTextRenderer.RenderText("M", "sans-serif", 20f, 0x00FF00FF, 0x0000FFFF);
        // Shorter text reuses the earlier bitmap, so the drawn width is less than the bitmap
        // width. Longer text needs a new bitmap.
        assertSame(top, data.topBitmap);
        // The new top colour 0x00FF00FF is green, so the reused bitmap now reads 0xFF00FF00.
        assertEquals(0xFF00FF00, ink(data.topBitmap));
        assertTrue(data.width < top.getWidth());

        data = SystemTextRenderer.RenderText("MX 2 Offroad", "sans-serif", 20f, 0xFF0000FF, 0x0000FFFF);
        assertNotSame(top, data.topBitmap);
    }

    private static NativeDelegate delegate(Function<Object[], Object> engine) {
        // Builds a NativeDelegate through its non-public constructor, with a function acting as
        // the engine callback that receives the call's arguments as an Object array.
        return ReflectionHelpers.callConstructor(NativeDelegate.class, ClassParameter.from(Object.class, engine));
    }

    @Test
    public void aNonceProviderReadsAndWritesThroughItsThreeDelegates() {
        List<Object> written = new ArrayList<Object>();
        // The first delegate's result is what readNonce returns, and the second receives the value
        // passed to writeNonce.
        NativeNonceProvider provider = NativeNonceProvider.Create(new Object[] {
            delegate(args -> 42L), delegate(args -> written.add(args[0])), delegate(args -> null)});
        assertEquals(42L, (long) ReflectionHelpers.callInstanceMethod(provider, "readNonce"));
        ReflectionHelpers.callInstanceMethod(provider, "writeNonce", ClassParameter.from(long.class, 7L));
        assertEquals(List.of(7L), written);

        // Two delegates, or none at all, make Create return null instead of a provider.
        assertNull(NativeNonceProvider.Create(new Object[] {delegate(args -> 1L), delegate(args -> null)}));
        assertNull(NativeNonceProvider.Create(null));
    }

    @Test
    public void manifestUtilsHelpers() throws IOException {
        // getElementText trims around the text and joins in the CDATA. An element with no child
        // text gives null, a whitespace-only one gives an empty string, and no matching element
        // gives null. parseXml returns null for unclosed XML.
        Document doc = ManifestUtils.parseXml("<ad><title>  Dunes <![CDATA[& Mud]]> </title><empty/><blank>  </blank></ad>");
        assertEquals("Dunes & Mud", ManifestUtils.getElementText(doc.getElementsByTagName("title")));
        assertNull(ManifestUtils.getElementText(doc.getElementsByTagName("empty")));
        assertEquals("", ManifestUtils.getElementText(doc.getElementsByTagName("blank")));
        assertNull(ManifestUtils.getElementText(doc.getElementsByTagName("none")));
        assertNull(ManifestUtils.parseXml("<ad>"));

        // Each byte becomes two lower-case hex digits with a leading zero kept, and (byte) 0xff
        // gives ff rather than a sign-extended value.
        assertEquals("003fff", ManifestUtils.toHex(new byte[] {0, 0x3f, (byte) 0xff}));
        // Only the first letter is upper-cased; a single letter works, and null passes through as
        // null.
        assertEquals("Honda", ManifestUtils.capitalize("honda"));
        assertEquals("X", ManifestUtils.capitalize("x"));
        assertNull(ManifestUtils.capitalize(null));

        File root = folder.newFolder("data");
        new File(root, "tracks/deep").mkdirs();
        Files.write(new File(root, "tracks/deep/t.dat").toPath(), new byte[] {1});
        // Non-empty nested directories are removed along with the root itself.
        ManifestUtils.deleteRecursively(root);
        assertTrue(!root.exists());
    }
}
