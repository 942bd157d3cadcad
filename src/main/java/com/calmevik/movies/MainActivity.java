/*
 * Hosts the app's web view and adds native features around it: a subtitle overlay drawn above
 * everything, JavaScript interfaces, request filtering, periodic video-time reporting, remote-key
 * mapping and self-update. onCreate builds the overlay and attaches it to the window's decor view,
 * then configures the web view, registers three interfaces and starts a 150 ms loop that injects a
 * time-reporting script. Web pages drive the overlay through AndroidSubtitleBridge, which writes
 * the shared volatile text, visibility and size fields and posts view changes to the UI thread.
 * The fullscreen callbacks in the chrome client reattach the overlay whenever the window's view
 * tree changes. Updates flow from downloadAndInstall to startNativeDownloadAndInstall, then to a
 * download-complete receiver, then installApk, which first checks the archive's signers.
 */
package com.calmevik.movies;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Capacitor activity whose bridge field holds the web view. Nearly all work happens once in
 * onCreate or later in callbacks from the web view and the system.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Built once by setupFullscreenSubOverlay and null before that; every use checks for null, so
     * calls arriving before setup do nothing to the views.
     */
    private FrameLayout fullscreenSubContainer;
    private TextView fullscreenSubTextView;
    /**
     * Volatile because JavaScript interface methods write it on a web view background thread while
     * the UI-thread runnables read it.
     */
    private volatile String currentSubtitleText = "";
    private volatile boolean isSubtitleVisible = false;
    /**
     * Kept between 10 and 32 sp by setSubtitleFontSize; it starts at 17 sp and is read when the
     * text view is created, so a size set earlier still takes effect.
     */
    private volatile float currentSubtitleFontSizeSp = 17f;

    /**
     * Reports a TV when the UI mode type is television; otherwise when the device has the leanback
     * feature or lacks a touchscreen. For example, a phone with a touchscreen and no leanback
     * gives false, and a box without a touchscreen gives true. Any exception, or a missing package
     * manager, gives false.
     */
    public boolean isTelevision() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            PackageManager pm = getPackageManager();
            if (pm != null) {
                return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Builds the full-screen overlay container and its single text view without attaching them;
     * attachFullscreenOverlayToDecor does that. The null check makes repeat calls return at once.
     * Both views are non-clickable and non-focusable so they don't take remote-key focus or clicks
     * meant for the page below.
     */
    private void setupFullscreenSubOverlay() {
        try {
            if (fullscreenSubContainer != null) return;

            fullscreenSubContainer = new FrameLayout(this);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            fullscreenSubContainer.setLayoutParams(containerParams);
            fullscreenSubContainer.setClickable(false);
            fullscreenSubContainer.setFocusable(false);
            fullscreenSubContainer.setFocusableInTouchMode(false);
            // A very large elevation and translation Z keep the container drawn above sibling
            // views in the decor, which are ordered partly by Z.
            fullscreenSubContainer.setElevation(99999f);
            fullscreenSubContainer.setTranslationZ(99999f);

            fullscreenSubTextView = new TextView(this);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Anchored bottom-centre, 48 dp above the bottom edge, with 20 dp side margins so long
            // lines wrap inside the screen instead of running off it.
            textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            textParams.bottomMargin = dpToPx(48);
            textParams.leftMargin = dpToPx(20);
            textParams.rightMargin = dpToPx(20);
            fullscreenSubTextView.setLayoutParams(textParams);

            fullscreenSubTextView.setTextColor(Color.WHITE);
            // Uses the stored size, so a size set through the bridge before the view exists is not
            // lost.
            fullscreenSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSubtitleFontSizeSp);
            fullscreenSubTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            fullscreenSubTextView.setGravity(Gravity.CENTER);
            fullscreenSubTextView.setTextDirection(android.view.View.TEXT_DIRECTION_ANY_RTL); // RTL when the text contains right-to-left characters
            // Shadow with a 5 px radius shifted 2 px downward; colours here are ARGB hex strings
            // parsed at run time.
            fullscreenSubTextView.setShadowLayer(5f, 0f, 2f, Color.parseColor("#E6000000"));
            // Adds 25% to the line height so two-line subtitles don't crowd.
            fullscreenSubTextView.setLineSpacing(0.0f, 1.25f);
            fullscreenSubTextView.setClickable(false);
            fullscreenSubTextView.setFocusable(false);

            // Translucent rounded subtitle box background
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor("#EE040711"));
            bg.setCornerRadius(dpToPx(7));
            bg.setStroke(dpToPx(1), Color.parseColor("#33FFFFFF"));
            fullscreenSubTextView.setBackground(bg);
            fullscreenSubTextView.setPadding(dpToPx(14), dpToPx(5), dpToPx(14), dpToPx(5));
            // Starts hidden and is shown only by updateFullscreenSubtitle, forceShowFullscreen or
            // onShowCustomView.
            fullscreenSubTextView.setVisibility(android.view.View.GONE);
            fullscreenSubContainer.addView(fullscreenSubTextView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest value by adding 0.5 before truncation.
     * At density 2.625, 7 dp gives 18.375 + 0.5 = 18.875, which becomes 18 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Stores the text and visibility at once, on the caller's thread, and then applies them on the
     * UI thread. A null text becomes "". The view is shown only when visible is true and the text
     * has non-space content, so ("  ", true) hides and clears the view even though
     * isSubtitleVisible stays true. The runnable reads the field when it runs, so it shows the
     * newest stored text.
     */
    public void updateFullscreenSubtitle(String text, boolean visible) {
        currentSubtitleText = text != null ? text : "";
        isSubtitleVisible = visible;
        runOnUiThread(() -> {
            if (fullscreenSubTextView != null) {
                if (visible && !currentSubtitleText.trim().isEmpty()) {
                    fullscreenSubTextView.setText(currentSubtitleText);
                    fullscreenSubTextView.setVisibility(android.view.View.VISIBLE);
                    if (fullscreenSubContainer != null) {
                        // Moves the container to the end of its parent's child list, above views
                        // added after it, such as a fullscreen video view.
                        fullscreenSubContainer.bringToFront();
                    }
                } else {
                    fullscreenSubTextView.setText("");
                    fullscreenSubTextView.setVisibility(android.view.View.GONE);
                }
            }
        });
    }

    /**
     * Clamps to 10–32 sp before storing; for example, 40 becomes 32 and 5 becomes 10. The clamped
     * value is stored first so a text view created later still uses it.
     */
    public void setSubtitleFontSize(int sizeSp) {
        if (sizeSp < 10) sizeSp = 10;
        if (sizeSp > 32) sizeSp = 32;
        currentSubtitleFontSizeSp = sizeSp;
        runOnUiThread(() -> {
            if (fullscreenSubTextView != null) {
                fullscreenSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSubtitleFontSizeSp);
            }
        });
    }

    /**
     * Moves the overlay container to be the last, full-size child of the decor view. A view can
     * have only one parent and addView throws if it already has one, so it is detached first. This
     * does nothing until setupFullscreenSubOverlay has built the container, and any exception is
     * ignored.
     */
    private void attachFullscreenOverlayToDecor() {
        try {
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            if (decor != null && fullscreenSubContainer != null) {
                if (fullscreenSubContainer.getParent() != null) {
                    ((ViewGroup) fullscreenSubContainer.getParent()).removeView(fullscreenSubContainer);
                }
                decor.addView(fullscreenSubContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                // Re-applies the Z values after re-adding, so the overlay stays above views that
                // use elevation.
                fullscreenSubContainer.setElevation(99999f);
                fullscreenSubContainer.setTranslationZ(99999f);
                fullscreenSubContainer.bringToFront();
                fullscreenSubContainer.requestLayout();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the bridge field used below is set before the web view is read.
        super.onCreate(savedInstanceState);
        try {
            // Setup must come before attach; in the other order the container is still null and
            // attach does nothing.
            setupFullscreenSubOverlay();
            attachFullscreenOverlayToDecor();
            WebView webView = bridge.getWebView();
            if (webView != null) {
                // Block popups at settings level
                android.webkit.WebSettings settings = webView.getSettings();
                // Together with onCreateWindow returning false, scripts cannot open new windows.
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setSupportMultipleWindows(false);
                // Lets videos start without a tap, which matters on remote-only devices.
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                // Pages loaded from file URLs may not read other files or other origins, while
                // setAllowFileAccess still lets the view load file URLs itself.
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
                // Third-party cookies are accepted so embedded frames from other hosts keep their
                // sessions.
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

                // Javascript bridge to query TV status
                webView.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public boolean isTV() {
                        return isTelevision();
                    }
                }, "AndroidTVBridge");

                // Subtitle bridge letting web pages drive the native subtitle overlay
                webView.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public void updateSubtitle(String text, boolean visible) {
                        updateFullscreenSubtitle(text, visible);
                    }
                    @android.webkit.JavascriptInterface
                    public void setSubtitleFontSize(int sizeSp) {
                        // Qualified with MainActivity.this because this inner method has the same
                        // name and signature; an unqualified call would call itself forever.
                        MainActivity.this.setSubtitleFontSize(sizeSp);
                    }
                    @android.webkit.JavascriptInterface
                    public void forceShowFullscreen() {
                        // Reattaches the overlay and redisplays the last stored text if visibility
                        // is on. This lets the page restore the subtitle after its own fullscreen
                        // change without resending the text.
                        runOnUiThread(() -> {
                            attachFullscreenOverlayToDecor();
                            if (isSubtitleVisible && currentSubtitleText != null && !currentSubtitleText.isEmpty() && fullscreenSubTextView != null) {
                                fullscreenSubTextView.setText(currentSubtitleText);
                                fullscreenSubTextView.setVisibility(android.view.View.VISIBLE);
                            }
                        });
                    }
                }, "AndroidSubtitleBridge");

                // Native download and install binding for self-update
                webView.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public void downloadAndInstall(String downloadUrl, String versionName) {
                        // The download is started on the UI thread because it shows a toast and
                        // registers a receiver.
                        runOnUiThread(() -> startNativeDownloadAndInstall(downloadUrl, versionName));
                    }
                    @android.webkit.JavascriptInterface
                    public String getAppVersion() {
                        try {
                            // Returns the installed versionName, or a fixed fallback string if the
                            // lookup throws.
                            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (Exception e) {
                            return "1.1.2";
                        }
                    }
                    @android.webkit.JavascriptInterface
                    public long getAppVersionCode() {
                        try {
                            // From API 28 (P) the long version code is read; older versions read
                            // the int versionCode, widened to long. A fixed fallback number is
                            // returned on failure.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                            } else {
                                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            }
                        } catch (Exception e) {
                            return 12L;
                        }
                    }
                }, "AndroidUpdater");

                // Both clients extend Capacitor's own clients, and anything they don't block falls
                // through to the super methods, so the bridge's normal loading still works.
                webView.setWebViewClient(new AdBlockBridgeWebViewClient(bridge));
                webView.setWebChromeClient(new AdBlockBridgeWebChromeClient(bridge));

                // Periodically post current video time to the top page
                android.os.Handler syncHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                Runnable syncRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Returns before rescheduling, so the loop ends for good once the activity
                        // is destroyed.
                        if (isDestroyed()) return;
                        try {
                            if (webView != null) {
                                // Collects videos from the top document and from same-origin
                                // iframes; reading a cross-origin frame throws, and the empty
                                // catch skips it. Each video gets event listeners once, tracked by
                                // the _mjNativeSync flag. Playing videos with readyState of at
                                // least 3 also get a fresh timeupdate message each pass. Messages
                                // of type MUJIES_VIDEO_TIME go to window.top with target origin
                                // '*'.
                                String syncJs = "(function() {" +
                                        "  try {" +
                                        "    var allVids = [];" +
                                        "    var vids = document.querySelectorAll('video');" +
                                        "    for (var i = 0; i < vids.length; i++) allVids.push(vids[i]);" +
                                        "    var ifrs = document.querySelectorAll('iframe');" +
                                        "    for (var j = 0; j < ifrs.length; j++) {" +
                                        "      try {" +
                                        "        var doc = ifrs[j].contentDocument || (ifrs[j].contentWindow && ifrs[j].contentWindow.document);" +
                                        "        if (doc) {" +
                                        "          var iv = doc.querySelectorAll('video');" +
                                        "          for (var k = 0; k < iv.length; k++) allVids.push(iv[k]);" +
                                        "        }" +
                                        "      } catch(e) {}" +
                                        "    }" +
                                        "    for (var m = 0; m < allVids.length; m++) {" +
                                        "      let v = allVids[m];" +
                                        "      if (!v) continue;" +
                                        "      if (!v._mjNativeSync) {" +
                                        "        v._mjNativeSync = true;" +
                                        "        let emit = function(evName) {" +
                                        "          try {" +
                                        "            var isBuffering = v.seeking || (v.readyState < 3);" +
                                        "            window.top.postMessage({" +
                                        "              type: 'MUJIES_VIDEO_TIME'," +
                                        "              event: evName || (isBuffering ? 'seeking' : 'timeupdate')," +
                                        "              currentTime: v.currentTime," +
                                        "              duration: v.duration || 0," +
                                        "              paused: v.paused || isBuffering," +
                                        "              seeking: v.seeking," +
                                        "              playbackRate: v.playbackRate || 1" +
                                        "            }, '*');" +
                                        "          } catch(e) {}" +
                                        "        };" +
                                        "        v.addEventListener('timeupdate', function() { emit('timeupdate'); });" +
                                        "        v.addEventListener('play', function() { emit('play'); });" +
                                        "        v.addEventListener('playing', function() { emit('playing'); });" +
                                        "        v.addEventListener('pause', function() { emit('pause'); });" +
                                        "        v.addEventListener('seeking', function() { emit('seeking'); });" +
                                        "        v.addEventListener('seeked', function() { emit('seeked'); });" +
                                        "        v.addEventListener('waiting', function() { emit('waiting'); });" +
                                        "        v.addEventListener('ratechange', function() { emit('ratechange'); });" +
                                        "      }" +
                                        "      if (!v.paused && !v.seeking && v.readyState >= 3 && typeof v.currentTime === 'number') {" +
                                        "        window.top.postMessage({" +
                                        "          type: 'MUJIES_VIDEO_TIME'," +
                                        "          event: 'timeupdate'," +
                                        "          currentTime: v.currentTime," +
                                        "          duration: v.duration || 0," +
                                        "          paused: false," +
                                        "          seeking: false," +
                                        "          playbackRate: v.playbackRate || 1" +
                                        "        }, '*');" +
                                        "      }" +
                                        "    }" +
                                        "  } catch(e) {}" +
                                        "})();";
                                // The result is not needed, so no callback is passed.
                                webView.evaluateJavascript(syncJs, null);
                            }
                        } catch (Exception ignored) {}
                        // Reschedules even after an exception, so the script runs about every 150
                        // ms, roughly 6–7 times a second, until the activity is destroyed.
                        syncHandler.postDelayed(this, 150);
                    }
                };
                // The first pass runs 800 ms after onCreate so the first page has time to start
                // loading.
                syncHandler.postDelayed(syncRunnable, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads an APK through the system DownloadManager and installs it when done. A null or
     * empty URL does nothing. The notification stays visible during the download and after it
     * completes. Any exception before the toast falls back to opening the URL in a browser.
     */
    public void startNativeDownloadAndInstall(String downloadUrl, String versionName) {
        try {
            if (downloadUrl == null || downloadUrl.isEmpty()) return;
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("CalmeVik v" + (versionName != null ? versionName : "Update"));
            request.setDescription("جارٍ تنزيل ملف التثبيت...");
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");

            // Save into the app's external downloads directory
            File destinationDir = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            // The directory may not exist on first use; mkdirs creates any missing parents as
            // well.
            if (destinationDir != null && !destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            // Names the file from the version, for example "2.0" gives CalmeVik_v2.0.apk and null
            // gives CalmeVik_vlatest.apk. If destinationDir is null, the canonical-path check
            // below throws and control goes to the browser fallback.
            File destinationFile = new File(destinationDir, "CalmeVik_v" + (versionName != null ? versionName : "latest") + ".apk");
            // The resolved path must lie directly under the downloads directory. A versionName
            // containing "../" resolves outside it, and the method then returns without
            // downloading or showing anything.
            if (!destinationFile.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator)) return;
            // Removes an earlier file of the same name so the finished download is the only file
            // at this path.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            request.setDestinationUri(Uri.fromFile(destinationFile));

            android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) return;
            // The returned id is what the receiver compares against, because completion broadcasts
            // arrive for every download on the device.
            long downloadId = dm.enqueue(request);

            // Listen for download completion
            final BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == downloadId) {
                        try {
                            context.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        installApk(destinationFile);
                    }
                }
            };

            // From API 33 (TIRAMISU) an explicit export flag is passed at registration; older
            // versions use the two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onComplete, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(onComplete, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            // The toast confirms only that the download was queued, not that it succeeded.
            android.widget.Toast.makeText(this, "بدأ تنزيل التحديث في شريط الإشعارات...", android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to opening the URL in an external browser
            try {
                // NEW_TASK plus the browsable category let a browser handle the URL outside this
                // activity's task.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(browserIntent);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Launches the system installer for the file. It does nothing if the file is missing or its
     * signers differ from the installed app's. The content URI comes from a FileProvider whose
     * authority is the package name plus ".fileprovider", and getUriForFile throws if that
     * provider does not cover the path; the catch only prints such errors.
     */
    public void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) return;
        if (!isSignedAsThisApp(apkFile)) return;
        try {
            Uri apkUri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it could not otherwise
            // access.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the archive declares this app's package name and its set of signing
     * certificates equals the installed app's set. Set equality ignores order and duplicates:
     * archive {A} against installed {A} passes, while {A, B} against {A} fails. A null or empty
     * archive signer list, a missing signingInfo, or any exception gives false.
     */
    private boolean isSignedAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            String path = apkFile.getAbsolutePath();
            android.content.pm.Signature[] archiveSigs;
            android.content.pm.Signature[] installedSigs;
            // From API 28 (P) signing certificates are read through signingInfo; older versions
            // use the signatures field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || !getPackageName().equals(archive.packageName)) return false;
                android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (installed.signingInfo == null) return false;
                archiveSigs = archive.signingInfo.getApkContentsSigners();
                installedSigs = installed.signingInfo.getApkContentsSigners();
            } else {
                android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                if (archive == null || !getPackageName().equals(archive.packageName)) return false;
                android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                archiveSigs = archive.signatures;
                installedSigs = installed.signatures;
            }
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) return false;
            return new java.util.HashSet<>(java.util.Arrays.asList(archiveSigs))
                    .equals(new java.util.HashSet<>(java.util.Arrays.asList(installedSigs)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps remote and gamepad keys to page functions on key-down only. Key-up events, other keys,
     * and the case with no web view all go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            WebView webView = bridge != null ? bridge.getWebView() : null;
            
            if (webView != null) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Try to evaluate if web code wants to handle it
                    String checkBackJs = "(function() {" +
                                         "  if (window.handleTVBackButton && typeof window.handleTVBackButton === 'function') {" +
                                         "    return window.handleTVBackButton() ? 'true' : 'false';" +
                                         "  }" +
                                         "  return 'false';" +
                                         "})();";
                    // Runs asynchronously; the callback gets a JSON-encoded value, so "\"true\""
                    // becomes true once the quotes are stripped. If the page lacks
                    // handleTVBackButton the script returns false, and the superclass back
                    // handling runs; if that throws, the activity finishes.
                    webView.evaluateJavascript(checkBackJs, value -> {
                        String clean = value != null ? value.replace("\"", "").trim() : "false";
                        if (!"true".equalsIgnoreCase(clean)) {
                            // Back not handled by web code, default behavior (exit app / go back)
                            runOnUiThread(() -> {
                                try {
                                    super.onBackPressed();
                                } catch (Exception e) {
                                    finish();
                                }
                            });
                        }
                    });
                    // The key is consumed at once because the page's answer arrives later, so
                    // default back handling happens only through the callback above.
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || 
                           keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || 
                           keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    // Media Controls (Play/Pause)
                    String playPauseJs = "(function() { if (window.toggleTVPlayback) window.toggleTVPlayback(); })();";
                    // Consumed even when the page has no toggleTVPlayback, so these keys never
                    // reach the default media handling while a web view exists.
                    webView.evaluateJavascript(playPauseJs, null);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                    // Fast Forward
                    String ffJs = "(function() { if (window.seekTVPlayback) window.seekTVPlayback(10); })();";
                    webView.evaluateJavascript(ffJs, null);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                    // Rewind
                    String rwJs = "(function() { if (window.seekTVPlayback) window.seekTVPlayback(-10); })();";
                    webView.evaluateJavascript(rwJs, null);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Static nested client that blocks ad requests and off-site navigations using the host lists
     * in this class and the rules in isAdUrl; it uses no state of the activity.
     */
    private static class AdBlockBridgeWebViewClient extends BridgeWebViewClient {
        // Trusted cinema servers and embed provider domains (Whitelist for iframes and interactions)
        private static final String[] WHITELIST_HOSTS = {
                "themoviedb.org",
                "tmdb.org",
                "opensubtitles.org",
                "dl.opensubtitles.org",
                "subdl.com",
                "wyzie.ru",
                "vidlink.pro",
                "embed.su",
                "autoembed.cc",
                "vidsrc.cc",
                "vidsrc.xyz",
                "vidsrc.vip",
                "vidsrc.pm",
                "vidsrc.to",
                "vidsrc.me",
                "multiembed.mov",
                "2embed.cc",
                "2embed.to",
                "smashystream.com",
                "superembed.stream",
                "deepseek.com",
                "chat.deepseek.com",
                "qwen.ai",
                "chat.qwen.ai",
                "localhost",
                "capacitor"
        };

        // Known ad-network and popunder domains
        private static final String[] AD_DOMAINS = {
                "popads.net",
                "popcash.net",
                "propellerads.com",
                "adsterra.com",
                "monetag.com",
                "highperformancegate.com",
                "exoclick.com",
                "juicyads.com",
                "trafficjunky.com",
                "tsyndicate.com",
                "hilltopads.net",
                "onclickads.net",
                "winningjanuaryshrubs.com",
                "histats.com",
                "streamx.me",
                "bet365.com",
                "1xbet.com",
                "adsco.re",
                "adnxs.com",
                "criteo.com",
                "taboola.com",
                "outbrain.com",
                "bidvertiser.com",
                "mgid.com",
                "revcontent.com",
                "inpagepush.com",
                "richpush.co",
                "doubleclick.net",
                "googleadservices.com",
                "googlesyndication.com",
                "smartadserver.com",
                "adform.net",
                "openx.net",
                "rubiconproject.com",
                "pubmatic.com",
                "casalemedia.com",
                "sovrn.com",
                "yieldmo.com",
                "media.net",
                "infolinks.com",
                "clickadu.com",
                "yllix.com",
                "admaven.com",
                "popmyads.com",
                "zeroredirect.com",
                "ad-maven.com",
                "clickbank.net",
                "scorecardresearch.com",
                "realsrv.com",
                "onclickpredictiv.com",
                "effectivegate.com",
                "creativecdn.com",
                "adrecover.com",
                "adroll.com",
                "zedo.com",
                "undertone.com",
                "conversantmedia.com",
                "pubmine.com",
                "adtrue.com",
                "epom.com",
                "nativeads.com",
                "adblade.com",
                "statcounter.com",
                "hotjar.com",
                "crazyegg.com",
                "onclickpredictiv.me",
                "a.realsrv.com",
                "syndication.exoclick.com",
                "syndication.realsrv.com",
                "tsyndicate.com"
        };

        /**
         * Passing the bridge to the superclass keeps Capacitor's request handling available for
         * the super calls below.
         */
        public AdBlockBridgeWebViewClient(Bridge bridge) {
            super(bridge);
        }

        private boolean isAdUrl(String urlStr, String host) {
            // A null URL is never treated as an ad; a null host becomes "", which matches no list
            // or keyword.
            if (urlStr == null) return false;
            String lowerUrl = urlStr.toLowerCase();
            String lowerHost = host != null ? host.toLowerCase() : "";

            // 1. Always allow cinema streaming structures and internal player blobs
            if (lowerUrl.contains(".m3u8") || lowerUrl.contains(".mp4") || lowerUrl.split("[?#]")[0].endsWith(".ts") || 
                lowerUrl.contains(".m4s") || lowerUrl.contains(".vtt") || lowerUrl.contains(".srt") ||
                lowerUrl.startsWith("blob:") || lowerUrl.startsWith("data:")) {
                return false;
            }

            // 2. Whitelist check to prevent breaking embeds
            for (String allowed : WHITELIST_HOSTS) {
                if (lowerHost.contains(allowed)) {
                    return false;
                }
            }

            // 3. Known domain blacklist check
            for (String ad : AD_DOMAINS) {
                if (lowerHost.endsWith(ad) || lowerHost.contains(ad)) {
                    return true;
                }
            }

            // 4. Keyword heuristics
            return lowerHost.contains("popunder") || lowerHost.contains("clickunder") ||
                   lowerHost.contains("popads") || lowerHost.contains("adsterra");
        }

        /**
         * Called on a web view background thread for every resource load, including iframes. A
         * blocked request gets an empty text/plain body instead of a network error.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                String urlStr = uri.toString();
                if (isAdUrl(urlStr, host)) {
                    // Return empty resource response for ad scripts, pixels, and trackers
                    return new WebResourceResponse("text/plain", "UTF-8", 
                            new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String urlStr = uri.toString();

                // 1. Block external intents to Play Store, YouTube app, Market apps
                if ("market".equalsIgnoreCase(scheme) || "intent".equalsIgnoreCase(scheme) || "vnd.youtube".equalsIgnoreCase(scheme)) {
                    return true; // Blocked!
                }

                // 2. Block known ad domains
                if (isAdUrl(urlStr, host)) {
                    return true; // Blocked!
                }

                // 3. Block main-frame navigations to external sites
                if (request.isForMainFrame()) {
                    String lowerHost = host != null ? host.toLowerCase() : "";
                    if (!lowerHost.equals("localhost") && !lowerHost.equals("capacitor") && !lowerHost.equals("themoviedb.org") && !lowerHost.endsWith(".themoviedb.org")) {
                        return true; // Blocked!
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The superclass runs first, then the shield script is injected into the finished
            // page.
            super.onPageFinished(view, url);
            injectAdShield(view);
        }

        /**
         * Injects a script into the page's main frame. It replaces window.open with a stub
         * returning a dummy window object, so callers never get null, and sets flags that page
         * scripts may read. It also reports playback state to window.top. Wrapping play and pause
         * on the media prototype posts a message 50 ms after each call, so the state has time to
         * change first.
         */
        private void injectAdShield(WebView view) {
            if (view == null) return;
            // Neutralizes window.open and ad-detection flags, then reports video playback state
            // to the top window by wrapping play/pause and polling the document's videos every 200ms.
            String js = "(function() {" +
                    "  try {" +
                    "    window.open = function() { return { closed: false, document: {}, location: {}, focus: function(){}, close: function(){} }; };" +
                    "    window.canRunAds = true;" +
                    "    window.isAdBlockActive = false;" +
                    "    window.adsbygoogle = window.adsbygoogle || [];" +
                    "    window.popns = {}; window._pop = {};" +
                    "    var sendMsg = function(v, evName) {" +
                    "      if (!v) return;" +
                    "      try {" +
                    "        var isBuffering = v.seeking || (v.readyState < 3);" +
                    "        window.top.postMessage({" +
                    "          type: 'MUJIES_VIDEO_TIME'," +
                    "          event: evName || (isBuffering ? 'seeking' : 'timeupdate')," +
                    "          currentTime: v.currentTime," +
                    "          duration: v.duration || 0," +
                    "          paused: v.paused || isBuffering," +
                    "          seeking: v.seeking," +
                    "          playbackRate: v.playbackRate || 1" +
                    "        }, '*');" +
                    "      } catch(e) {}" +
                    "    };" +
                    "    try {" +
                    "      var origPlay = HTMLMediaElement.prototype.play;" +
                    "      HTMLMediaElement.prototype.play = function() {" +
                    "        var self = this;" +
                    "        setTimeout(function() { sendMsg(self, 'play'); }, 50);" +
                    "        return origPlay.apply(this, arguments);" +
                    "      };" +
                    "      var origPause = HTMLMediaElement.prototype.pause;" +
                    "      HTMLMediaElement.prototype.pause = function() {" +
                    "        var self = this;" +
                    "        setTimeout(function() { sendMsg(self, 'pause'); }, 50);" +
                    "        return origPause.apply(this, arguments);" +
                    "      };" +
                    "    } catch(e) {}" +
                    "    setInterval(function() {" +
                    "      try {" +
                    "        var vids = document.querySelectorAll('video');" +
                    "        for (var i = 0; i < vids.length; i++) {" +
                    "          var v = vids[i];" +
                    "          if (!v._syncHook) {" +
                    "            v._syncHook = true;" +
                    "            v.addEventListener('timeupdate', function(e) { sendMsg(e.target, 'timeupdate'); });" +
                    "            v.addEventListener('play', function(e) { sendMsg(e.target, 'play'); });" +
                    "            v.addEventListener('playing', function(e) { sendMsg(e.target, 'playing'); });" +
                    "            v.addEventListener('pause', function(e) { sendMsg(e.target, 'pause'); });" +
                    "            v.addEventListener('seeking', function(e) { sendMsg(e.target, 'seeking'); });" +
                    "            v.addEventListener('seeked', function(e) { sendMsg(e.target, 'seeked'); });" +
                    "            v.addEventListener('waiting', function(e) { sendMsg(e.target, 'waiting'); });" +
                    "          }" +
                    "          if (!v.paused && !v.seeking && v.readyState >= 3) { sendMsg(v, 'timeupdate'); }" +
                    "        }" +
                    "      } catch(e) {}" +
                    "    }, 200);" +
                    "  } catch(e) {}" +
                    "})();";
            // Uses the _syncHook flag, separate from the onCreate loop's _mjNativeSync flag, so a
            // top-document video can get both sets of listeners and send duplicate messages.
            view.evaluateJavascript(js, null);
        }
    }

    /**
     * Non-static so its callbacks can reach the activity's overlay fields and
     * attachFullscreenOverlayToDecor.
     */
    private class AdBlockBridgeWebChromeClient extends BridgeWebChromeClient {
        public AdBlockBridgeWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        /**
         * Returning false means no new window is created and resultMsg is never sent.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Block all dynamic multiple-window popups and tabs spawned by scripts
            return false;
        }

        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Any time a WebView hosted video goes fullscreen (e.g. tapping its native full-screen
            // button), re-assert our Native Subtitle Overlay on top of this full-screen custom view!
            if (view != null) {
                // Posting defers the reattach until after the superclass has finished showing the
                // custom view. The overlay is then re-added as the last decor child, and the
                // stored subtitle is redisplayed if visibility is on.
                view.post(() -> {
                    try {
                        attachFullscreenOverlayToDecor();
                        if (fullscreenSubContainer != null) {
                            if (isSubtitleVisible && currentSubtitleText != null && !currentSubtitleText.isEmpty() && fullscreenSubTextView != null) {
                                fullscreenSubTextView.setText(currentSubtitleText);
                                fullscreenSubTextView.setVisibility(android.view.View.VISIBLE);
                            }
                            fullscreenSubContainer.bringToFront();
                            fullscreenSubContainer.requestLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Re-attach our subtitle layer to decor view on exit fullscreen.
            try {
                // Only reattaches the container; the text view keeps whatever text and visibility
                // it had before fullscreen ended.
                attachFullscreenOverlayToDecor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
