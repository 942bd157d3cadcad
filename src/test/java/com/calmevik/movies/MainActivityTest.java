/*
 * Drives MainActivity under Robolectric and checks what its WebView exposes: three JavaScript
 * interfaces, the installed web and chrome clients, a subtitle overlay on the window's decor view,
 * a self-update download and install flow, ad and navigation filtering, a timed video-time push
 * and remote key handling. start() builds a fresh activity before every test. The helpers reach
 * into Robolectric shadows to invoke bridge methods reflectively, locate the overlay, fake signing
 * certificates and complete a download. Shadows keep only the last evaluated script and the next
 * started activity, so each assertion follows directly after the action it checks.
 */
package com.calmevik.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The service worker shadow is registered for the whole class, so any getInstance call made while
 * the activity is set up gets the stub below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The device's WebView provider hands out the service worker controller; Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call returns a new anonymous controller whose settings are null and whose client
         * setter discards its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The shadow's current WebView package is set before the activity is built, so setup sees
        // an installed WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so the bridges, clients and overlay all exist
        // before a test body runs; every helper inspects this bridge's WebView.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Only the URL and the main-frame flag vary; the stub is always a GET with an empty header map
     * and never reports a redirect or a user gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Calls a JavaScript interface's method as the page does. */
    private Object call(String bridge, String method, Object... args) throws Exception {
        // The first public method with a matching name is invoked, so overloads would be
        // ambiguous. Arguments are boxed, which is why isTV comes back as a Boolean and is
        // compared with assertEquals(false, ...). An unregistered bridge name gives a null target,
        // and the invoke then throws.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * The overlay counts as present only while it is the decor view's last child and is a
     * FrameLayout whose first child is a TextView. Any view added above it makes this return null,
     * and the full-screen test relies on that to prove the overlay is raised again.
     */
    private FrameLayout overlay() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof FrameLayout && ((FrameLayout) top).getChildAt(0) instanceof TextView ? (FrameLayout) top : null;
    }

    /**
     * Throws NullPointerException when overlay() finds nothing on top.
     */
    private TextView subtitle() {
        return (TextView) overlay().getChildAt(0);
    }

    /**
     * Drains the whole stream and decodes it as UTF-8, so a blocked response with an empty body
     * reads as "".
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void startsWithBridgesClientsOverlayAndServedPage() throws Exception {
        // Each of the three names must be registered, and the interface name is used as the
        // failure message.
        for (String name : new String[] {"AndroidTVBridge", "AndroidSubtitleBridge", "AndroidUpdater"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        // Matching the class-name suffix checks the client types without referring to the client
        // classes directly.
        assertTrue(webView.getWebViewClient().getClass().getName().endsWith("AdBlockBridgeWebViewClient"));
        assertTrue(webView.getWebChromeClient().getClass().getName().endsWith("AdBlockBridgeWebChromeClient"));
        assertNotNull(overlay());
        WebSettings settings = webView.getSettings();
        // File URLs may reach neither other file URLs nor any other origin.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // The local page is served by the client's interceptor: a main-frame request for the root
        // must return the bundled HTML.
        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(webView, request("https://localhost/", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("<h1>CalmeVik</h1>"));
    }

    @Test
    public void tvCheckAnswersTrueOnlyOnATelevision() throws Exception {
        // isTV is false only while a touchscreen is present, leanback is absent and the UI mode is
        // not television. Each later case turns on exactly one TV signal and resets the previous
        // one: no touchscreen, then leanback, then television UI mode.
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        assertEquals(false, call("AndroidTVBridge", "isTV"));

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertEquals(true, call("AndroidTVBridge", "isTV"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, call("AndroidTVBridge", "isTV"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, call("AndroidTVBridge", "isTV"));
    }

    @Test
    public void subtitleOverlayShowsHidesAndSizesTheLine() throws Exception {
        // A line is shown only when the flag is true and the text is not blank, so whitespace-only
        // text hides it just as a false flag does.
        call("AndroidSubtitleBridge", "updateSubtitle", "Hello there", true);
        assertEquals("Hello there", subtitle().getText().toString());
        assertEquals(View.VISIBLE, subtitle().getVisibility());
        call("AndroidSubtitleBridge", "updateSubtitle", "   ", true);
        assertEquals(View.GONE, subtitle().getVisibility());
        call("AndroidSubtitleBridge", "updateSubtitle", "Hidden", false);
        assertEquals(View.GONE, subtitle().getVisibility());

        // Sizes are clamped to 10 to 32 sp, so 50 becomes 32 and 4 becomes 10. The expected values
        // are in pixels, which is why they are multiplied by scaledDensity.
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        call("AndroidSubtitleBridge", "setSubtitleFontSize", 50);
        assertEquals(32 * sp, subtitle().getTextSize(), 0.01f);
        call("AndroidSubtitleBridge", "setSubtitleFontSize", 4);
        assertEquals(10 * sp, subtitle().getTextSize(), 0.01f);
    }

    @Test
    public void subtitleOverlayStaysOnTopOfFullScreenVideo() throws Exception {
        call("AndroidSubtitleBridge", "updateSubtitle", "Line one", true);
        TextView line = subtitle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Removing the overlay and hiding the line simulates losing it. forceShowFullscreen must
        // reattach the same TextView and make it visible again, not create a new one.
        decor.removeView(overlay());
        line.setVisibility(View.GONE);
        call("AndroidSubtitleBridge", "forceShowFullscreen");
        assertSame(line, subtitle());
        assertEquals(View.VISIBLE, line.getVisibility());

        // The video view is placed on top of the decor before onShowCustomView. Once the main
        // looper runs the posted work, the overlay must be topmost again.
        View video = new View(activity);
        decor.addView(video);
        WebChromeClient chrome = webView.getWebChromeClient();
        chrome.onShowCustomView(video, () -> {});
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(line, subtitle());
        // Another view is put above the overlay. onHideCustomView must raise the overlay again
        // without the looper being idled.
        decor.addView(new View(activity));
        chrome.onHideCustomView();
        assertSame(line, subtitle());
    }

    @Test
    public void updaterReportsTheInstalledVersion() throws Exception {
        // The first pair of checks expects the build's version name and code. Changing the stored
        // PackageInfo afterwards shows that both values are read again on each call.
        assertEquals("1.1.2", call("AndroidUpdater", "getAppVersion"));
        assertEquals(12L, call("AndroidUpdater", "getAppVersionCode"));
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        installed.versionName = "2.0";
        installed.setLongVersionCode(20);
        assertEquals("2.0", call("AndroidUpdater", "getAppVersion"));
        assertEquals(20L, call("AndroidUpdater", "getAppVersionCode"));
    }

    /**
     * Wraps a single signature built from a hex-encoded certificate, so tests can compare the
     * signer of the installed app with that of a downloaded archive.
     */
    private static SigningInfo signedBy(String certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /**
     * Exactly one request must be queued, with the given URL and a file named from the version,
     * here CalmeVik_v2.0.apk in the app's external Downloads folder, and a toast must be shown.
     */
    private File downloadUpdate(String signer) throws Exception {
        call("AndroidUpdater", "downloadAndInstall", "https://updates.example/app.apk", "2.0");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CalmeVik_v2.0.apk");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("https://updates.example/app.apk", request.getUri().toString());
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // The installed app is given a fixed signer and the archive at the download path is given
        // the caller's. The file is created so it exists on disk when the completion broadcast
        // arrives.
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("0a0b0c");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signingInfo = signedBy(signer);
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        assertTrue(apk.createNewFile());
        // The looper is idled so the completion receiver runs before the caller checks for an
        // install intent.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        return apk;
    }

    @Test
    public void selfUpdateInstallsADownloadSignedAsThisApp() throws Exception {
        // With a matching signer, the install intent must use the APK MIME type and a content URI
        // from the app's FileProvider authority.
        downloadUpdate("0a0b0c");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.calmevik.movies.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void selfUpdateRefusesOtherSignersAndEmptyUrls() throws Exception {
        // A different signer must start no activity. After the empty URL the request count is
        // still 1, the request from downloadUpdate, so nothing new was queued.
        downloadUpdate("0d0e0f");
        assertNull(shadowOf(activity).getNextStartedActivity());

        call("AndroidUpdater", "downloadAndInstall", "", "3.0");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void clientBlocksAdsPopupsAndForeignNavigation() throws Exception {
        WebViewClient client = webView.getWebViewClient();
        // A script on an ad host gets an empty body. A playlist on the same host returns null, so
        // it passes through untouched.
        WebResourceResponse ad = client.shouldInterceptRequest(webView, request("https://cdn.popads.net/pop.js", false));
        assertEquals("", read(ad.getData()));
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.popads.net/live/index.m3u8", false)));

        // true means the WebView does not load the URL: a market link, an ad domain even in a
        // subframe, and any foreign https page. Only localhost stays inside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.adsterra.com/", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://capacitorjs.com/docs", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/movie/1", true)));

        // Finishing a page injects a script that sets canRunAds. onCreateWindow returning false
        // means no popup window is created.
        client.onPageFinished(webView, "https://localhost/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.canRunAds = true"));
        assertFalse(webView.getWebChromeClient().onCreateWindow(webView, false, true, null));
    }

    @Test
    public void pageIsToldTheVideoTime() {
        // No script runs right after setup; within 1000 ms of main-looper time the video-time
        // message must have been evaluated.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("type: 'MUJIES_VIDEO_TIME'"));
    }

    /**
     * Sends only ACTION_DOWN. It returns the last evaluated script, which would still be the
     * previous one if the key evaluated nothing.
     */
    private String press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void remoteKeysDriveThePage() {
        // Back defers to the page. The callback gets the JSON-encoded result: "true" means the
        // page handled it and the activity stays; "false" finishes the activity.
        assertTrue(press(KeyEvent.KEYCODE_BACK).contains("window.handleTVBackButton()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        assertTrue(activity.isFinishing());

        // Media keys map to a playback toggle and seeks of 10 and -10.
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE).contains("window.toggleTVPlayback()"));
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD).contains("window.seekTVPlayback(10)"));
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_REWIND).contains("window.seekTVPlayback(-10)"));
    }
}
