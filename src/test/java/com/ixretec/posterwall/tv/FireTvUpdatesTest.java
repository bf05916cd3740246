package com.ixretec.posterwall.tv;

import static com.ixretec.posterwall.tv.PlayerActivityTest.click;
import static com.ixretec.posterwall.tv.PlayerActivityTest.idle;
import static com.ixretec.posterwall.tv.PlayerActivityTest.latest;
import static com.ixretec.posterwall.tv.PlayerActivityTest.message;
import static com.ixretec.posterwall.tv.PlayerActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the activity's update checks against a local server standing in for the download site. */
@RunWith(RobolectricTestRunner.class)
public class FireTvUpdatesTest {
    private static final byte[] APK = "not really an apk, but the bytes to verify".getBytes();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private PlayerActivity activity;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.setProperty("updates.port", String.valueOf(server.getAddress().getPort()));
        // https://downloads.example/... goes to this server; once per JVM, as the factory can be set
        // only once and each sandbox loads this class again.
        if (System.getProperty("updates.factory") == null) {
            System.setProperty("updates.factory", "set");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URL("http", "127.0.0.1",
                                    Integer.getInteger("updates.port"), url.getFile())
                                    .openConnection();
                        }
                    });
        }
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The automatic check on resume finds no metadata yet and tells nobody.
        while (requests.get() == 0) pause();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private void publish(String packageName, int version, byte[] apk) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha.append(String.format("%02x", b));
        }
        files.put("/fire-tv/latest.json", ("{\"packageName\":\"" + packageName + "\",\"version\":"
                + version + ",\"name\":\"0.1.0-tv." + version + "\",\"bytes\":" + APK.length
                + ",\"sha256\":\"" + sha + "\"}").getBytes());
        files.put("/fire-tv/SignMixer-Fire-TV-0.1.0-tv." + version + ".apk", APK);
    }

    /** "Check for updates" in the settings, then the dialog that the check shows. */
    private AlertDialog checkFromSettings(String expectedMessage) {
        AlertDialog before = latest();
        click(press(activity, KeyEvent.KEYCODE_MENU), "Check for updates");
        return await(before, expectedMessage);
    }

    private static AlertDialog await(AlertDialog before, String expectedMessage) {
        for (int i = 0; i < 500 && (latest() == before || !latest().isShowing()); i++) {
            pause();
        }
        assertEquals(expectedMessage, message(latest()));
        return latest();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedVerifiedAndCommitted() throws Exception {
        publish(UpdateRelease.PACKAGE, 33, APK);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        boolean[] committed = new boolean[1];
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}  public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) { committed[0] = success; }
        });
        AlertDialog offer = checkFromSettings("SignMixer 0.1.0-tv.33 is available.");
        click(offer, AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 500 && !committed[0]; i++) pause();
        assertTrue(committed[0]);
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        publish(UpdateRelease.PACKAGE, 32, APK);
        checkFromSettings("SignMixer is up to date.");
    }

    @Test
    public void downloadWithAnotherHashInstallsNothing() throws Exception {
        publish(UpdateRelease.PACKAGE, 33, "other bytes".getBytes());
        AlertDialog offer = checkFromSettings("SignMixer 0.1.0-tv.33 is available.");
        click(offer, AlertDialog.BUTTON_POSITIVE);
        await(offer, "The update failed verification and was not installed.");
        assertEquals(0, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void refusedMetadataIsReported() throws Exception {
        publish("com.example.other", 33, APK);
        checkFromSettings("Could not check for updates. Invalid SignMixer update metadata");
    }
}
