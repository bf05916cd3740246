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
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String LEGACY = "https://legacy.example/posterwall/__player_storage__";
    static final String STORAGE = "https://player.example/__player_storage__";
    static final String PLAYER = "https://player.example/player.php";
    static final String MIGRATED = "signmixer_domain_migrated_v2";
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("player", Context.MODE_PRIVATE);
    private ActivityController<PlayerActivity> controller;

    private PlayerActivity start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    static void click(AlertDialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), label).performClick();
        idle();
    }

    static TextView find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static AlertDialog press(PlayerActivity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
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
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startShowsLockedDownPlayerWithLegacyStorageFirst() {
        PlayerActivity activity = start();
        WebView web = web(activity);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PosterwallTV/0.1.0-tv.32"));
        assertEquals(LEGACY, page(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, find(root(activity), "Settings").getVisibility());

        preferences.edit().putBoolean(MIGRATED, true).commit();
        assertEquals(PLAYER, page(start()).getLastLoadedUrl());
    }

    @Test
    public void missingAllowlistShowsTheFatalDialog() {
        controller = Robolectric.buildActivity(PlayerActivity.class);
        // Only the framework's package stays, so the app's assets are gone.
        ApkAssets[] apks = controller.get().getAssets().getApkAssets();
        controller.get().getAssets().setApkAssets(Arrays.stream(apks)
                .filter(apk -> apk.getAssetPath().contains("android-all"))
                .toArray(ApkAssets[]::new), true);
        controller.create();
        assertEquals("Player files are missing. Please reinstall SignMixer.", message(latest()));
        assertNull(web(controller.get()));
    }

    @Test
    public void migrationMovesTheTokenThenLoadsThePlayer() {
        String token = "\"" + "ab12".repeat(16) + "\"";
        PlayerActivity activity = start();
        finishPage(activity, LEGACY);
        answer(activity, token);
        assertEquals(STORAGE, page(activity).getLastLoadedUrl());
        finishPage(activity, STORAGE);
        assertTrue(page(activity).getLastEvaluatedJavascript().endsWith("(" + token + ")"));
        answer(activity, "true");
        assertTrue(preferences.getBoolean(MIGRATED, false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());
    }

    @Test
    public void migrationWithoutTokenIsDoneAndMalformedTokenIsRetried() {
        PlayerActivity activity = start();
        finishPage(activity, LEGACY);
        answer(activity, "\"ABC\"");
        assertFalse(preferences.getBoolean(MIGRATED, false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());

        activity = start();
        finishPage(activity, LEGACY);
        answer(activity, "\"\"");
        assertTrue(preferences.getBoolean(MIGRATED, false));
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());
    }

    @Test
    public void requestsAreServedFromMemoryAssetsOrNetworkElseBlocked() throws Exception {
        PlayerActivity activity = start();
        WebViewClient client = page(activity).getWebViewClient();
        WebView web = web(activity);
        assertTrue(new String(client.shouldInterceptRequest(web, request(STORAGE, "GET", true))
                .getData().readAllBytes()).contains("default-src 'none'"));
        var script = client.shouldInterceptRequest(web,
                request("https://player.example/player.js", "GET", false));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(script.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertTrue(new String(script.getData().readAllBytes()).contains("PWNative"));
        assertNull(client.shouldInterceptRequest(web,
                request("https://player.example/api/manifest", "GET", false)));
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://player.example/api/manifest", "GET", true)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web,
                request("https://player.example/allowlist.txt", "GET", false)).getStatusCode());
    }

    @Test
    public void onlyMainFrameNavigationToThePlayerPasses() {
        PlayerActivity activity = start();
        WebViewClient client = page(activity).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request(PLAYER, "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request(PLAYER, "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(web(activity),
                request("https://player.example/other.php", "GET", true)));
    }

    @Test
    public void menuAndSelectOpenSettingsArrowsOnlyShowTheButton() {
        PlayerActivity activity = start();
        TextView button = find(root(activity), "Settings");
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, button.getVisibility());
        assertNull(press(activity, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.VISIBLE, button.getVisibility());

        AlertDialog settings = press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals("SignMixer settings", String.valueOf(shadowOf(settings).getTitle()));
        settings.dismiss();
        AlertDialog again = press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(again != settings && again.isShowing());
    }

    @Test
    public void connectionDetailsComeFromThePageOrFallBack() {
        PlayerActivity activity = start();
        click(press(activity, KeyEvent.KEYCODE_MENU), "Screen connection");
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
        click(press(activity, KeyEvent.KEYCODE_MENU), "Screen rotation");
        shadowOf(latest().getListView()).performItemClick(1);
        idle();
        assertEquals(90, preferences.getInt("rotation", 0));
        assertEquals(90f, web(activity).getRotation(), 0f);
        assertEquals(root.getHeight(), web(activity).getLayoutParams().width);
        assertEquals(root.getWidth(), web(activity).getLayoutParams().height);
    }

    @Test
    public void startOnBootSavesTheChoiceAndAsksForPermission() {
        PlayerActivity activity = start();
        View panel = press(activity, KeyEvent.KEYCODE_MENU).getWindow().getDecorView();
        ((CheckBox) find(panel, "Start SignMixer when the TV starts")).setChecked(true);
        assertTrue(preferences.getBoolean("auto_start", false));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(activity).getNextStartedActivity().getAction());
        TextView status = find(panel, "Saved, but this device needs permission before "
                + "SignMixer can open at startup. Some TVs do not offer this permission.");
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertTrue(status.getText().toString().startsWith("On for device startup."));
    }

    @Test
    public void reopenReloadsAndDisconnectAsksThePage() {
        PlayerActivity activity = start();
        click(press(activity, KeyEvent.KEYCODE_MENU), "Reopen player");
        assertEquals(1, page(activity).getReloadInvocations());
        click(press(activity, KeyEvent.KEYCODE_MENU), "Disconnect this TV");
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("window.PWNative && PWNative.disconnect()",
                page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void backClosesThePageDialogOrAsksToLeave() {
        PlayerActivity activity = start();
        activity.onBackPressed();
        answer(activity, "true");
        assertNull(latest());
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
        controller.pause();
        assertTrue(page(activity).wasOnPauseCalled());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        controller.resume();
        assertTrue(page(activity).wasOnResumeCalled());
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
    }
}
