/*
 * Hosts the TV player as a full-screen WebView and keeps that page on a short leash. onCreate
 * reads the list of bundled asset paths. The WebViewClient serves those paths from the APK with
 * strict headers, lets only non-main-frame API requests reach the network, and answers everything
 * else with an empty 403. On first run, the WebView visits two in-memory storage pages in turn to
 * carry the pairing token from the legacy origin's localStorage to the new origin's. It then loads
 * the player URL. A settings button and remote-key handling give access to a settings dialog,
 * which covers rotation, start on boot, updates, reload and disconnect. The shared `web` field is
 * replaced whenever a WebView is rebuilt, so async callbacks compare against it and drop results
 * from a discarded instance.
 */
package com.ixretec.posterwall.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class PlayerActivity extends Activity {
    /**
     * Neither storage URL is fetched from the network: shouldInterceptRequest answers a main-frame
     * GET to either one with STORAGE_PAGE, so the page runs under that origin and can see that
     * origin's localStorage.
     */
    private static final String SIGNMIXER_STORAGE =
            "https://player.example/__player_storage__";
    private static final String LEGACY_STORAGE =
            "https://legacy.example/posterwall/__player_storage__";
    /**
     * The policy stops the page from loading any resource or script of its own; every script that
     * touches storage is injected by the app through evaluateJavascript.
     */
    private static final String STORAGE_PAGE =
            "<!doctype html><meta http-equiv='Content-Security-Policy' content=\"default-src 'none'\">"
            + "<title>SignMixer</title>";
    /**
     * Once this flag is true, createWebView skips the storage pages and loads PLAYER_URL directly.
     */
    private static final String MIGRATED = "signmixer_domain_migrated_v2";
    private static final String PLAYER_URL = "https://player.example/player.php";
    private static final String VERSION_NAME = "0.1.0-tv.32";
    // True for the fireOsDirect build.
    private static final boolean FIRE_OS_DIRECT = true;
    /**
     * Used only for the settings-button auto-hide timer; onDestroy clears every message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decides, inside the WebViewClient, which URLs count as the player page, as bundled assets or
     * as API calls.
     */
    private final PlayerOrigin origin = new PlayerOrigin(PLAYER_URL);
    /**
     * Filled only in onCreate, before any WebView exists, and only read afterwards, including from
     * shouldInterceptRequest on WebView's background thread.
     */
    private final Set<String> assets = new HashSet<>();
    private FrameLayout root;
    private Button settingsButton;
    private TextView startupStatus;
    private AlertDialog settingsDialog;
    private SharedPreferences preferences;
    private FireTvUpdates updates;
    /**
     * Replaced by each createWebView and set to null when the render process dies or the reduced
     * surface closes; callbacks check `target != web` against it.
     */
    private WebView web;
    private boolean performanceMode;
    /**
     * Non-null only while the WebView is hosted on the virtual display; applyRotation then does
     * nothing, and createWebView treats rendering as 1080p.
     */
    private VirtualDisplay playbackDisplay;
    private Presentation playbackWindow;
    private FrameLayout playbackRoot;
    private SurfaceView playbackSurface;
    /**
     * True between onResume and onPause. A WebView created in that window gets the resume calls
     * itself, because pauseTimers acts on every WebView in the process.
     */
    private boolean resumed;
    /**
     * Holds the token as the JSON-quoted string returned by evaluateJavascript, quotes included,
     * between the legacy read and the write on the new origin.
     */
    private String legacyPairing;
    /**
     * Kept as a single instance so removeCallbacks matches the runnable that postDelayed queued.
     */
    private final Runnable hideControls = this::hideControlsNow;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This file holds the "rotation" degrees, the "auto_start" choice and the migration flag.
        preferences = getSharedPreferences("player", MODE_PRIVATE);
        if (FIRE_OS_DIRECT) {
            updates = new FireTvUpdates(this);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(16, 27, 22));
        setContentView(root);

        // Each line becomes one allowed path exactly as written, with no trimming, so a blank line
        // adds the empty string.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        getAssets().open("player/allowlist.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                assets.add(line);
            }
        } catch (IOException exception) {
            // Returning here leaves web and settingsButton null; showSettings, showControls,
            // handleBack and the lifecycle methods all guard against that.
            showFatal("Player files are missing. Please reinstall SignMixer.");
            return;
        }

        performanceMode = false;
        // The WebView goes in at index 0, so the settings button added next is drawn above it.
        createWebView(this, root);

        settingsButton = new Button(this);
        settingsButton.setText(R.string.settings);
        settingsButton.setTextSize(18);
        settingsButton.setContentDescription("SignMixer settings");
        // The button is 150×52 dp at the top-right with 24 dp margins; dp() converts these to
        // pixels for the screen density.
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
                dp(150), dp(52), Gravity.TOP | Gravity.END);
        buttonLayout.setMargins(dp(24), dp(24), dp(24), dp(24));
        root.addView(settingsButton, buttonLayout);
        settingsButton.setOnClickListener(ignored -> showSettings());

        // Rotation sizing depends on root's current size, so it is recomputed after every layout
        // pass.
        root.addOnLayoutChangeListener(
                (ignored, left, top, right, bottom,
                 oldLeft, oldTop, oldRight, oldBottom) -> applyRotation());
        // Shows the button on start and queues its hide after 6 seconds.
        showControls();
        // On Android 13 and later the back dispatcher delivers back presses; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    /**
     * Builds an alternative host: a SurfaceView with a fixed 1920×1080 buffer. Once its surface
     * exists, a virtual display draws into it, and a Presentation on that display holds the
     * WebView, so the page lays out at 1080p whatever the real screen size and the SurfaceView
     * scales it.
     */
    private void openReducedSurface() {
        playbackSurface = new SurfaceView(this);
        playbackSurface.getHolder().setFixedSize(1920, 1080);
        playbackSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // surfaceCreated can fire again after a surface is lost; this skips it when a
                // WebView already exists or the activity is going away.
                if (web != null || isFinishing() || isDestroyed()) return;
                try {
                    DisplayManager displays = getSystemService(DisplayManager.class);
                    // PRESENTATION lets a Presentation window be shown on the display, and
                    // OWN_CONTENT_ONLY keeps it from mirroring other displays.
                    playbackDisplay = displays.createVirtualDisplay(
                            "Posterwall Playback", 1920, 1080, DisplayMetrics.DENSITY_XHIGH,
                            holder.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                                    | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
                    if (playbackDisplay == null) {
                        throw new IllegalStateException("Playback display unavailable");
                    }
                    playbackWindow = new Presentation(PlayerActivity.this,
                            playbackDisplay.getDisplay(), R.style.AppTheme);
                    // Not focusable, so remote keys keep going to this activity's
                    // dispatchKeyEvent.
                    playbackWindow.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    playbackWindow.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    playbackRoot = new FrameLayout(playbackWindow.getContext());
                    playbackWindow.setContentView(playbackRoot);
                    playbackWindow.show();
                    // playbackDisplay is already set at this point, so the new WebView gets the
                    // 1080p render tag and applyRotation leaves it alone.
                    createWebView(playbackWindow.getContext(), playbackRoot);
                } catch (RuntimeException failure) {
                    // On any failure the partial display and window are torn down, the surface is
                    // removed, and a WebView is created directly in root instead.
                    Log.w("PosterwallSurface",
                            "Could not open reduced playback surface", failure);
                    closeReducedSurface();
                    root.removeView(playbackSurface);
                    playbackSurface = null;
                    createWebView(PlayerActivity.this, root);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Without a surface the virtual display cannot render. Closing it also destroys
                // the WebView, so a later surfaceCreated sees web as null and rebuilds.
                if (playbackDisplay != null) closeReducedSurface();
            }
        });
        root.addView(playbackSurface, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Touches web only while a Presentation exists, so a WebView sitting in root is left alone;
     * onDestroy relies on this when it calls here first. The WebView is destroyed before its
     * hosting window is dismissed.
     */
    private void closeReducedSurface() {
        if (playbackWindow != null) {
            if (web != null) {
                playbackRoot.removeView(web);
                web.destroy();
                web = null;
            }
            playbackWindow.dismiss();
            playbackWindow = null;
        }
        if (playbackDisplay != null) {
            playbackDisplay.release();
            playbackDisplay = null;
        }
        playbackRoot = null;
    }

    private void createWebView(Context context, FrameLayout parent) {
        // Remote debugging is switched off for the whole process on every creation.
        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(context);
        web.setBackgroundColor(Color.rgb(16, 27, 22));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are needed for the player and for the localStorage pairing
        // steps. File and content access, mixed content and pop-up windows are all refused, and
        // media may autoplay without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // && binds tighter than ||, so this is true under a virtual display or on a screen no
        // larger than 1920×1080. For example, 1920×1080 gives true and 3840×2160 gives false.
        boolean renderDecode = playbackDisplay != null
                || metrics.widthPixels <= 1920 && metrics.heightPixels <= 1080;
        // Gives, for example, "<default UA> PosterwallTV/0.1.0-tv.32", plus "
        // PosterwallRender/1080" only when performanceMode and renderDecode are both true.
        settings.setUserAgentString(
                settings.getUserAgentString()
                        + " PosterwallTV/" + VERSION_NAME
                        + (performanceMode && renderDecode ? " PosterwallRender/1080" : ""));

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                // Returning true cancels the navigation: every sub-frame navigation is refused,
                // and a main-frame one proceeds only when origin accepts it as the player page.
                return !request.isForMainFrame()
                        || !origin.isPage(toUri(request.getUrl()));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView target, String address) {
                // Older WebView versions call this overload, which has no frame information, so
                // only the player-page test applies.
                return !origin.isPage(toUri(Uri.parse(address)));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView target, WebResourceRequest request) {
                URI destination = toUri(request.getUrl());
                // The storage URLs are matched as exact strings, so any added query or fragment
                // misses here and ends up blocked.
                if (request.isForMainFrame() && "GET".equals(request.getMethod())
                        && (LEGACY_STORAGE.equals(destination.toString())
                        || SIGNMIXER_STORAGE.equals(destination.toString()))) {
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            new ByteArrayInputStream(
                                    STORAGE_PAGE.getBytes(StandardCharsets.UTF_8)));
                }
                // A non-null path is read from "player/" + path in the APK assets, and only a GET
                // request is served that way.
                String path = origin.bundledPath(destination, assets);
                if (path != null && "GET".equals(request.getMethod())) {
                    try {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cache-Control", "no-store");
                        headers.put("X-Content-Type-Options", "nosniff");
                        // The strict CSP limits the served page's scripts, styles, images, fonts
                        // and connections to its own origin and forbids frames and plugins.
                        headers.put("Content-Security-Policy", "default-src 'self'; "
                                + "script-src 'self'; style-src 'self' 'unsafe-inline'; "
                                + "img-src 'self' data: blob:; connect-src 'self'; "
                                + "font-src 'self'; object-src 'none'; base-uri 'none'; "
                                + "frame-src 'none'");
                        // Binary files get a null encoding. For example, "app.js" is sent as
                        // application/javascript in UTF-8, while "logo.png" is sent as image/png
                        // with no charset.
                        return new WebResourceResponse(mime(path),
                                isBinary(path) ? null : "UTF-8", 200, "OK", headers,
                                getAssets().open("player/" + path));
                    } catch (IOException missing) {
                        // A path that is listed in the allowlist but missing from the APK gets the
                        // same empty 403 as a blocked URL.
                        return blocked();
                    }
                }
                // Returning null lets WebView fetch from the network itself, and only API
                // sub-resource requests get this treatment.
                if (origin.isApi(destination) && !request.isForMainFrame()) {
                    return null;
                }
                // Anything else, including a non-GET request to a bundled path, gets an empty 403.
                return blocked();
            }

            @Override
            public void onReceivedSslError(WebView target, SslErrorHandler handler,
                                           SslError error) {
                // Every certificate error cancels the load; there is no path that proceeds.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView target, String address) {
                // Drops callbacks from a discarded WebView and finishes for any address other than
                // the current URL, such as an intermediate redirect.
                if (target != web || !address.equals(target.getUrl())) return;
                // Steps the migration forward: the legacy page leads to the token read, the new
                // storage page leads to the token write, and the player page applies rotation and
                // reports startup as drawn.
                if (LEGACY_STORAGE.equals(address)) {
                    readLegacyPairing(target);
                } else if (SIGNMIXER_STORAGE.equals(address)) {
                    saveSignMixerPairing(target);
                } else if (origin.isPage(toUri(Uri.parse(address)))) {
                    applyRotation();
                    reportFullyDrawn();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView target, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app has handled the crash. The dead view is
                // removed and destroyed, and "Reopen player" in the dialog recreates the activity.
                parent.removeView(target);
                target.destroy();
                web = null;
                showFatal("The player stopped. Select Reopen player to continue.");
                return true;
            }
        });
        parent.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Until migration is marked done, every start goes through the legacy storage page first.
        if (preferences.getBoolean(MIGRATED, false)) {
            web.loadUrl(PLAYER_URL);
        } else {
            loadStoragePage(web, LEGACY_STORAGE);
        }
        // Brings a WebView created while the activity is in the foreground to the same running
        // state onResume would give it.
        if (resumed) {
            web.onResume();
            web.resumeTimers();
        }
    }

    private void loadStoragePage(WebView target, String address) {
        target.loadUrl(address);
    }

    private void readLegacyPairing(WebView target) {
        // The script returns the stored token or '' and never throws. evaluateJavascript hands
        // back the result JSON-encoded, so a string arrives wrapped in quotes.
        target.evaluateJavascript("(function(){try{return JSON.parse("
                        + "localStorage.getItem('posterwall-device-v1')||'{}').token||'';"
                        + "}catch(e){return '';}})()",
                value -> {
            // Ignores the result when this WebView was replaced or has moved on from the legacy
            // page.
            if (target != web || !LEGACY_STORAGE.equals(target.getUrl())) return;
            // Only a quoted 64-character lowercase hex string counts as a token. "\"\"" means no
            // token was stored, so migration is marked done. Any other value loads the player
            // without the flag, and migration is tried again on the next start.
            if (value != null && value.matches("\"[a-f0-9]{64}\"")) {
                legacyPairing = value;
                loadStoragePage(target, SIGNMIXER_STORAGE);
            } else {
                finishDomainMigration(target, "\"\"".equals(value));
            }
        });
    }

    private void saveSignMixerPairing(WebView target) {
        // Reaching the new storage page with no token read before it loads the player and leaves
        // the flag unset.
        if (legacyPairing == null) {
            finishDomainMigration(target, false);
            return;
        }
        // The token is written unless the new origin already has a cached manifest whose token
        // equals its stored token, so a device already paired there keeps its pairing. The script
        // returns true in both cases and false only on an exception.
        String script = "(function(token){try{var key='posterwall-device-v1';"
                + "var old=JSON.parse(localStorage.getItem(key)||'{}');"
                + "var cached=JSON.parse(localStorage.getItem("
                + "'posterwall-device-manifest-v1')||'{}');"
                + "if(!cached.manifest||cached.token!==old.token)"
                + "localStorage.setItem(key,JSON.stringify({token:token}));"
                + "return true;}catch(e){return false;}})("
                + legacyPairing + ")";
        // Cleared before the async write, so a repeated page-finished event finds null and does
        // not write again.
        legacyPairing = null;
        target.evaluateJavascript(script, value -> {
            if (target != web || !SIGNMIXER_STORAGE.equals(target.getUrl())) return;
            // Only the JSON result "true" marks the migration done.
            finishDomainMigration(target, "true".equals(value));
        });
    }

    private void finishDomainMigration(WebView target, boolean migrated) {
        if (migrated) {
            preferences.edit().putBoolean(MIGRATED, true).apply();
        }
        // The player page is loaded whether or not the flag was set.
        target.loadUrl(PLAYER_URL);
    }

    private static URI toUri(Uri uri) {
        try {
            // Converts the Android Uri to java.net.URI; a string that URI cannot parse becomes
            // about:blank, so callers never get an exception or null.
            return URI.create(uri.toString());
        } catch (IllegalArgumentException malformed) {
            return URI.create("about:blank");
        }
    }

    /**
     * An empty 403 body, used for every refused request.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static boolean isBinary(String path) {
        // These files are served with a null encoding instead of UTF-8.
        return path.endsWith(".png") || path.endsWith(".webp") || path.endsWith(".ttf");
    }

    private static String mime(String path) {
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".ttf")) return "font/ttf";
        // Any other extension, such as .html or .php, is served as HTML.
        return "text/html";
    }

    private int dp(int value) {
        // For example, at density 2.0 dp(24) is 48 pixels; the result is rounded to the nearest
        // pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void applyRotation() {
        // Skips this before the first layout (width 0) and while the WebView sits on the virtual
        // display.
        if (web == null || root.getWidth() == 0 || playbackDisplay != null) return;
        int degrees = preferences.getInt("rotation", 0);
        boolean quarterTurn = degrees == 90 || degrees == 270;
        // For 90° or 270° the WebView gets root's size swapped. For example, root 1920×1080 at 90°
        // gives a 1080×1920 centred view, and turning it a quarter about its centre fills
        // 1920×1080.
        int width = quarterTurn ? root.getHeight() : root.getWidth();
        int height = quarterTurn ? root.getWidth() : root.getHeight();
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) web.getLayoutParams();
        // Layout params are set only when they differ, because this runs from a layout listener
        // and an unconditional set would request layout on every pass.
        if (current.width != width || current.height != height) {
            current.width = width;
            current.height = height;
            current.gravity = Gravity.CENTER;
            web.setLayoutParams(current);
        }
        web.setRotation(degrees);
    }

    private void showControls() {
        if (settingsButton == null || isFinishing() || isDestroyed()) return;
        settingsButton.setVisibility(View.VISIBLE);
        // The button takes focus so a select press can reach it, and the hide timer restarts at 6
        // seconds on each call.
        settingsButton.requestFocus();
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, 6000L);
    }

    private void hideControlsNow() {
        handler.removeCallbacks(hideControls);
        if (settingsButton != null) {
            // Focus moves back to the WebView only if the button held it and the activity is in
            // the foreground.
            boolean retainWebFocus = settingsButton.hasFocus();
            settingsButton.setVisibility(View.GONE);
            if (retainWebFocus && resumed && web != null) web.requestFocus();
        }
    }

    /**
     * Adds a styled text block to the settings panel and returns it, so its text can be updated
     * later.
     */
    private TextView paragraph(String message, LinearLayout parent) {
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(17);
        text.setTextColor(Color.rgb(205, 221, 201));
        text.setPadding(0, dp(6), 0, dp(10));
        parent.addView(text);
        return text;
    }

    /**
     * Adds a full-width 52 dp button that runs the given operation when clicked.
     */
    private Button action(String label, LinearLayout parent, Runnable operation) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(17);
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        button.setOnClickListener(ignored -> operation.run());
        return button;
    }

    private void showSettings() {
        // Does nothing while no WebView exists or the dialog is already showing, so repeated keys
        // do not stack dialogs.
        if (web == null || settingsDialog != null && settingsDialog.isShowing()) return;
        hideControlsNow();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(28), dp(6), dp(28), dp(12));
        paragraph("Pair this TV from your phone. Press Menu or Select during playback to return here.", panel);
        action("Screen connection", panel, () -> {
            settingsDialog.dismiss();
            // The page returns either its details or the fallback text. Wrapping the JSON-encoded
            // result in brackets lets JSONArray decode it, so "\"Connected\"" becomes Connected;
            // if parsing fails, the fallback text is shown.
            web.evaluateJavascript(
                    "window.PWNative ? PWNative.connectionDetails() : "
                            + "'The player is getting ready.'",
                    value -> {
                        String details = "The player is getting ready.";
                        try {
                            details = new JSONArray("[" + value + "]").getString(0);
                        } catch (JSONException ignored) {
                        }
                        new AlertDialog.Builder(this)
                                .setTitle("Screen connection")
                                .setMessage(details)
                                .setPositiveButton("Return", (dialog, which) -> showSettings())
                                .show();
                    });
        });
        action("Screen rotation", panel, () -> {
            settingsDialog.dismiss();
            String[] choices = {"Normal (0°)", "Turn right (90°)",
                    "Upside down (180°)", "Turn left (270°)"};
            new AlertDialog.Builder(this)
                    .setTitle("Screen rotation")
                    .setSingleChoiceItems(choices, preferences.getInt("rotation", 0) / 90, (dialog, which) -> {
                        preferences.edit().putInt("rotation", which * 90).apply();
                        applyRotation();
                        dialog.dismiss();
                        showSettings();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> showSettings())
                    .show();
        });
        CheckBox autoStart = new CheckBox(this);
        autoStart.setText(R.string.start_on_boot);
        autoStart.setTextSize(18);
        autoStart.setChecked(preferences.getBoolean("auto_start", false));
        panel.addView(autoStart);
        // Each toggle is saved and the status text refreshed; turning it on without startup
        // permission opens the permission screen.
        autoStart.setOnCheckedChangeListener((view, enabled) -> {
            preferences.edit().putBoolean("auto_start", enabled).apply();
            updateStartupStatus();
            if (enabled && !canAutoStart()) requestStartupPermission();
        });
        // Kept in a field so onResume can refresh the text after the user returns from the
        // permission screen.
        startupStatus = paragraph(startupDescription(), panel);
        action("Startup permission settings", panel, this::requestStartupPermission);
        // Shown only when an update checker was created in onCreate.
        if (updates != null) {
            action("Check for updates", panel, () -> {
                settingsDialog.dismiss();
                updates.check(true);
            });
        }
        action("Reopen player", panel, () -> {
            settingsDialog.dismiss();
            // Reloads the current WebView in place instead of rebuilding it.
            web.reload();
            showControls();
        });
        action("Disconnect this TV", panel, () -> {
            settingsDialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("Disconnect this TV?")
                    .setMessage("This removes its saved pairing and cached artwork. You will need to pair it again from your phone.")
                    .setNegativeButton("Keep connected", (dialog, which) -> showSettings())
                    .setPositiveButton("Disconnect", (dialog, which) -> {
                        // The result is not awaited; the page carries out the disconnect itself.
                        web.evaluateJavascript("window.PWNative && PWNative.disconnect()", null);
                        showControls();
                    })
                    .show();
        });
        paragraph("SignMixer " + VERSION_NAME
                + (FIRE_OS_DIRECT ? " · Device-test edition" : ""), panel);
        ScrollView content = new ScrollView(this);
        content.addView(panel);
        // The negative button has an empty listener because closing the dialog already fires the
        // dismiss listener, which brings back the controls.
        settingsDialog = new AlertDialog.Builder(this)
                .setTitle("SignMixer settings")
                .setView(content)
                .setNegativeButton("Return to player", (dialog, which) -> {
                })
                .create();
        settingsDialog.setOnDismissListener(dialog -> showControls());
        settingsDialog.show();
        // The size is set after show(): 650 dp wide and 90% of the screen height.
        settingsDialog.getWindow().setLayout(dp(650),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.9));
    }

    private boolean canAutoStart() {
        DevicePolicyManager devices = getSystemService(DevicePolicyManager.class);
        boolean deviceOwner = devices != null && devices.isDeviceOwnerApp(getPackageName());
        // The two constant true flags, the SDK level, the overlay permission and device-owner
        // status are passed to BootPolicy, which makes the decision.
        return BootPolicy.canLaunch(true, true, Build.VERSION.SDK_INT,
                Settings.canDrawOverlays(this), deviceOwner);
    }

    private String startupDescription() {
        // There are three states: off, on with launch possible, and on while still waiting for
        // permission.
        if (!preferences.getBoolean("auto_start", false)) {
            return "Off. Open SignMixer from your TV's apps.";
        }
        if (canAutoStart()) {
            return "On for device startup. Standby wake-up is different; test both on this TV. Device settings may still prevent automatic launch.";
        }
        return "Saved, but this device needs permission before SignMixer can open at startup. Some TVs do not offer this permission.";
    }

    private void updateStartupStatus() {
        if (startupStatus != null) startupStatus.setText(startupDescription());
    }

    private void requestStartupPermission() {
        try {
            // Opens the system overlay-permission screen for this package; a device without that
            // screen gets a long toast instead.
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException | SecurityException missing) {
            Toast.makeText(this, "This TV does not expose startup permission settings. Automatic startup may be unavailable.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showFatal(String message) {
        // The dialog cannot be cancelled, so the user must choose. Reopen recreates the activity,
        // which runs onCreate again.
        new AlertDialog.Builder(this)
                .setTitle("SignMixer")
                .setMessage(message)
                .setPositiveButton("Reopen player", (dialog, which) -> recreate())
                .setNegativeButton("Close", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Menu is always consumed, and only its first key-down opens settings, so auto-repeat does
        // nothing.
        if (code == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                showSettings();
            }
            return true;
        }
        boolean navigation = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER;
        boolean settingsVisible = settingsDialog != null && settingsDialog.isShowing();
        // Keys outside the D-pad and Enter, and any key while the settings dialog is showing, go
        // through normal dispatch.
        if (settingsVisible || !(navigation || select)) {
            return super.dispatchKeyEvent(event);
        }
        // Select opens settings and arrows only reveal the button. Returning true keeps these keys
        // from the WebView and the button during playback.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (select) showSettings();
            else showControls();
        }
        return true;
    }

    private void handleBack() {
        // Without a WebView there is no player to ask, so back closes the activity.
        if (web == null) {
            finish();
            return;
        }
        // The page gets the first chance: a JSON result of "true" means it closed its own dialog;
        // any other result asks before leaving.
        web.evaluateJavascript("window.PWNative ? PWNative.closeDialog() : false", value -> {
            if ("true".equals(value)) {
                showControls();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Leave SignMixer?")
                    .setMessage("Playback stops while SignMixer is closed.")
                    .setNegativeButton("Keep playing", (dialog, which) -> showControls())
                    .setPositiveButton("Leave", (dialog, which) -> finish())
                    .show();
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (updates != null) updates.resume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Full-screen immersive flags are applied again on every resume, with the screen kept on
        // while in the foreground.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (web != null) {
            web.onResume();
            web.resumeTimers();
        }
        // onPause hides the button, so this mainly applies to the first resume after onCreate,
        // restarting the 6-second hide from when the screen appears.
        if (settingsButton != null && settingsButton.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideControls);
            handler.postDelayed(hideControls, 6000L);
        }
        // Updates the startup text in case permission changed while the user was in system
        // settings.
        updateStartupStatus();
    }

    @Override
    protected void onPause() {
        // Set first so that hideControlsNow does not give focus back to the WebView.
        resumed = false;
        hideControlsNow();
        if (updates != null) updates.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (web != null) {
            // pauseTimers halts JavaScript timers for every WebView in the process until
            // resumeTimers is called.
            web.onPause();
            web.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (updates != null) updates.close();
        // Drops any pending hide so it cannot run after teardown.
        handler.removeCallbacksAndMessages(null);
        if (settingsDialog != null) {
            // Detached so that dismissing here does not call showControls and queue a new hide
            // timer on the handler just cleared.
            settingsDialog.setOnDismissListener(null);
            settingsDialog.dismiss();
        }
        // Runs before the root cleanup: it destroys a WebView hosted on the virtual display, and
        // whatever WebView is left in root is destroyed next.
        closeReducedSurface();
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
