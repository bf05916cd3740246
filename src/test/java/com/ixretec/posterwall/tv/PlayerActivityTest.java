package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String LEGACY = "https://legacy.example/posterwall/__player_storage__";
    static final String STORAGE = "https://player.example/__player_storage__";
    static final String PLAYER = "https://player.example/player.php";
    static final String TOKEN = "\"" + "ab12".repeat(16) + "\"";

    private ActivityController<PlayerActivity> controller;

    private PlayerActivity start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    static FrameLayout root(PlayerActivity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(PlayerActivity activity) {
        View first = root(activity).getChildAt(0);
        return first instanceof WebView ? (WebView) first : null;
    }

    private static ShadowWebView page(PlayerActivity activity) {
        return shadowOf(web(activity));
    }

    private static Button settingsButton(PlayerActivity activity) {
        return (Button) root(activity).getChildAt(1);
    }

    /** The page answering the last evaluateJavascript call, as the WebView would. */
    private static void answer(PlayerActivity activity, String value) {
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private static void finishPage(PlayerActivity activity, String url) {
        page(activity).getWebViewClient().onPageFinished(web(activity), url);
        idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Clicks the view showing exactly this text inside the dialog. */
    static void click(AlertDialog dialog, String label) {
        List<View> found = new ArrayList<>();
        find(dialog.getWindow().getDecorView(), label, found);
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    private static void find(View view, String label, List<View> found) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), label, found);
            }
        }
    }

    private static AlertDialog openSettings(PlayerActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        return latest();
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startShowsLockedDownPlayerAndLegacyStorageFirst() {
        PlayerActivity activity = start();
        WebView web = web(activity);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PosterwallTV/0.1.0-tv.32"));
        assertEquals(LEGACY, page(activity).getLastLoadedUrl());
        assertEquals("Settings", settingsButton(activity).getText().toString());
        assertEquals(View.VISIBLE, settingsButton(activity).getVisibility());
    }

    @Test
    public void savedMigrationFlagLoadsThePlayerDirectly() {
        preferences().edit().putBoolean("signmixer_domain_migrated_v2", true).commit();
        assertEquals(PLAYER, page(start()).getLastLoadedUrl());
    }

    @Test
    public void missingAllowlistShowsTheFatalDialog() {
        controller = Robolectric.buildActivity(PlayerActivity.class);
        // Leaves only the framework's package, so the app's assets are gone.
        AssetManager assets = controller.get().getAssets();
        List<ApkAssets> framework = new ArrayList<>();
        for (ApkAssets apk : assets.getApkAssets()) {
            if (apk.getAssetPath().contains("android-all")) framework.add(apk);
        }
        assets.setApkAssets(framework.toArray(new ApkAssets[0]), true);
        controller.create();
        idle();
        assertEquals("Player files are missing. Please reinstall SignMixer.", message(latest()));
        assertNull(web(controller.get()));
    }

    @Test
    public void migrationMovesTheTokenThenLoadsThePlayer() {
        PlayerActivity activity = start();
        finishPage(activity, LEGACY);
        answer(activity, TOKEN);
        assertEquals(STORAGE, page(activity).getLastLoadedUrl());
        finishPage(activity, STORAGE);
        assertTrue(page(activity).getLastEvaluatedJavascript().endsWith("(" + TOKEN + ")"));
        answer(activity, "true");
        assertTrue(preferences().getBoolean("signmixer_domain_migrated_v2", false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());
    }

    @Test
    public void migrationWithoutTokenIsDoneAndMalformedTokenIsRetried() {
        PlayerActivity activity = start();
        finishPage(activity, LEGACY);
        answer(activity, "\"ABC\"");
        assertFalse(preferences().getBoolean("signmixer_domain_migrated_v2", false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());

        controller.pause().stop().destroy();
        activity = start();
        finishPage(activity, LEGACY);
        answer(activity, "\"\"");
        assertTrue(preferences().getBoolean("signmixer_domain_migrated_v2", false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());
    }

    @Test
    public void requestsAreServedFromMemoryAssetsNetworkOrBlocked() throws Exception {
        PlayerActivity activity = start();
        WebViewClient client = page(activity).getWebViewClient();
        WebView web = web(activity);

        WebResourceResponse storage = client.shouldInterceptRequest(web, request(STORAGE, "GET", true));
        assertEquals(200, storage.getStatusCode());
        assertTrue(new String(storage.getData().readAllBytes()).contains("default-src 'none'"));

        WebResourceResponse script = client.shouldInterceptRequest(web,
                request("https://player.example/player.js", "GET", false));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(script.getResponseHeaders().get("Content-Security-Policy")
                .contains("script-src 'self'"));
        assertTrue(new String(script.getData().readAllBytes()).contains("PWNative"));
        assertEquals("text/html",
                client.shouldInterceptRequest(web, request(PLAYER, "GET", true)).getMimeType());

        assertNull(client.shouldInterceptRequest(web,
                request("https://player.example/api/manifest", "GET", false)));
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://player.example/api/manifest", "GET", true)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://player.example/player.js", "POST", false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://player.example/allowlist.txt", "GET", false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://evil.example/player.js", "GET", false)).getStatusCode());
    }

    @Test
    public void onlyMainFrameNavigationToThePlayerPasses() {
        PlayerActivity activity = start();
        WebViewClient client = page(activity).getWebViewClient();
        WebView web = web(activity);
        assertFalse(client.shouldOverrideUrlLoading(web, request(PLAYER, "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(PLAYER, "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(web,
                request("https://player.example/other.php", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://player.example/player.php", "GET", true)));
    }

    @Test
    public void menuAndSelectOpenSettingsArrowsOnlyShowTheButton() {
        PlayerActivity activity = start();
        Button button = settingsButton(activity);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, button.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog settings = openSettings(activity);
        assertTrue(settings.isShowing());
        assertEquals("SignMixer settings", String.valueOf(shadowOf(settings).getTitle()));
        settings.dismiss();
        idle();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        assertTrue(latest() != settings && latest().isShowing());
    }

    @Test
    public void connectionDetailsComeFromThePageOrFallBack() {
        PlayerActivity activity = start();
        click(openSettings(activity), "Screen connection");
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("PWNative.connectionDetails()"));
        answer(activity, "\"Paired with screen \\\"Lobby\\\".\"");
        assertEquals("Paired with screen \"Lobby\".", message(latest()));

        click(latest(), AlertDialog.BUTTON_POSITIVE);
        click(latest(), "Screen connection");
        answer(activity, "{");
        assertEquals("The player is getting ready.", message(latest()));
    }

    @Test
    public void rotationIsSavedAndTurnsTheWebView() {
        PlayerActivity activity = start();
        FrameLayout root = root(activity);
        root.layout(0, 0, 1920, 1080);
        click(openSettings(activity), "Screen rotation");
        ListView choices = latest().getListView();
        shadowOf(choices).performItemClick(1);
        idle();
        assertEquals(90, preferences().getInt("rotation", 0));
        WebView web = web(activity);
        assertEquals(90f, web.getRotation(), 0f);
        assertEquals(root.getHeight(), web.getLayoutParams().width);
        assertEquals(root.getWidth(), web.getLayoutParams().height);
    }

    @Test
    public void startOnBootSavesTheChoiceAndAsksForPermission() {
        PlayerActivity activity = start();
        AlertDialog settings = openSettings(activity);
        List<View> boxes = new ArrayList<>();
        find(settings.getWindow().getDecorView(), "Start SignMixer when the TV starts", boxes);
        ((CheckBox) boxes.get(0)).setChecked(true);
        idle();
        assertTrue(preferences().getBoolean("auto_start", false));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(activity).getNextStartedActivity().getAction());
        List<View> status = new ArrayList<>();
        find(settings.getWindow().getDecorView(), "Saved, but this device needs permission before "
                + "SignMixer can open at startup. Some TVs do not offer this permission.", status);
        assertEquals(1, status.size());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertTrue(((TextView) status.get(0)).getText().toString().startsWith("On for device startup."));
    }

    @Test
    public void reopenReloadsAndDisconnectAsksThePage() {
        PlayerActivity activity = start();
        click(openSettings(activity), "Reopen player");
        assertEquals(1, page(activity).getReloadInvocations());

        click(openSettings(activity), "Disconnect this TV");
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("window.PWNative && PWNative.disconnect()",
                page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void backClosesThePageDialogOrAsksToLeave() {
        PlayerActivity activity = start();
        activity.onBackPressed();
        answer(activity, "true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        answer(activity, "false");
        assertEquals("Leave SignMixer?", String.valueOf(shadowOf(latest()).getTitle()));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rendererCrashDropsTheWebViewAndReopenRecreates() {
        PlayerActivity activity = start();
        WebView web = web(activity);
        assertTrue(page(activity).getWebViewClient().onRenderProcessGone(web, null));
        idle();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web(activity));
        assertEquals("The player stopped. Select Reopen player to continue.", message(latest()));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get() != activity && web(controller.get()) != null);
    }

    @Test
    public void pauseAndResumeFollowTheLifecycle() {
        PlayerActivity activity = start();
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        controller.pause();
        assertTrue(page(activity).wasOnPauseCalled());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        controller.resume();
        assertTrue(page(activity).wasOnResumeCalled());
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
    }
}
