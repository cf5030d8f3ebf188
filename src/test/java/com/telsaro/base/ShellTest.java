/*
 * Tests the activity shell around the WebView: which page it loads, how the JavaScript bridge
 * dispatches and answers calls, and how links are routed. It also checks how leaving and
 * returning, the back key and keyboard resizes reach the page, and how crashes are recorded. Calls
 * go through a Page, whose scripts are read after page.idle or page.waitFor, so queued work has
 * run by then. ExternalPageActivity serves assets from a generated package, so that a different
 * project.json can be loaded.
 */
package com.telsaro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telsaro.base.plugins.JsCallContext;

import org.cocos2dx.wordsoup.AppStart.Page;
import org.cocos2dx.wordsoup.WordsoupAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startsWithTheGamePage() {
        Page page = new Page();
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.telsaro.Application);
        // With no external page configured, the bundled index.html is loaded from assets.
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
    }

    /** A build whose project.json names an external page. */
    public static class ExternalPageActivity extends WordsoupAppActivity {
        /**
         * Must be set before the activity is built, because getAssets reads it the first time
         * assets are asked for.
         */
        static File apk;
        private AssetManager assets;

        /**
         * Builds the asset manager once over the package at apk, through addAssetPath called by
         * reflection, and reuses it; any reflection failure is rethrown unchecked.
         */
        @Override
        public AssetManager getAssets() {
            try {
                if (assets == null) {
                    assets = AssetManager.class.newInstance();
                    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
                }
                return assets;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void startsWithTheExternalPage() throws Exception {
        ExternalPageActivity.apk = File.createTempFile("external", ".apk");
        // A package that holds only assets/project.json, whose externalIndexHtml names a remote
        // page.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ExternalPageActivity.apk))) {
            zip.putNextEntry(new ZipEntry("assets/project.json"));
            zip.write("{\"name\": \"wordsoup\", \"source\": \"android\", \"debugMode\": 0, \"externalIndexHtml\": \"https://example.org/publish/html5/index.html?source=android\"}".getBytes());
        }
        ExternalPageActivity activity = Robolectric.buildActivity(ExternalPageActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // The configured address gets _t appended, joined with an ampersand because the address
        // already has a query.
        assertTrue(url, url.startsWith("https://example.org/publish/html5/index.html?source=android&_t="));
    }

    @Test
    public void bridgeReachesListedPluginsWithAndWithoutOptions() throws Exception {
        Page page = new Page();
        // setItem sends options without waiting; initialize waits and sends none, so both bridge
        // forms are covered.
        page.call("LocalStoragePlugin.setItem", "{\"key\": \"level\", \"value\": \"7\"}", false);
        page.call("LocalStoragePlugin.initialize", null, true);
        assertTrue(page.lastScript(), page.lastScript().contains("onNativeResult(\"LocalStoragePlugin.initialize\", 0, {\"data\":{\"level\":\"7\"}})"));
    }

    @Test
    public void bridgeReportsUnlistedNamesAndFailingMethods() throws Exception {
        Page page = new Page();
        // A name the bridge does not list gets an onNativeException, not a result.
        page.call("Unknown.method", null, true);
        assertTrue(page.lastScript().contains("onNativeException(\"Unsupported callNative - Unknown.method"));

        // Wrong form: getAppSettings takes no options.
        page.call("AppActivityPlugin.getAppSettings", "{\"x\": 1}", true);
        // A failing call produces two scripts in order: first a status-1 result, then an exception
        // script that names the cause.
        List<String> scripts = page.scripts();
        assertTrue(scripts.get(scripts.size() - 2).contains("onNativeResult(\"AppActivityPlugin.getAppSettings\", 1, null)"));
        assertTrue(page.lastScript().contains("onNativeException(\"Error callNative AppActivityPlugin.getAppSettings: java.lang.NoSuchMethodException"));

        // The method throws: logEvent without its token.
        page.call("AdjustPlugin.logEvent", "{}", true);
        // A method that throws gives the same pair: result 1, then the JSONException.
        assertTrue(page.scripts().get(page.scripts().size() - 2).contains("onNativeResult(\"AdjustPlugin.logEvent\", 1, null)"));
        assertTrue(page.lastScript().contains("onNativeException(\"Error callNative AdjustPlugin.logEvent: org.json.JSONException"));
    }

    @Test
    public void eachCallIsAnsweredOnceAndOnlyIfItWaits() throws Exception {
        Page page = new Page();
        // A context marked as waiting may be answered only once; a second answer raises a
        // resolved-context exception.
        JsCallContext ctx = new JsCallContext("ConsolePlugin.getLastConsoleMessages", true);
        page.activity._callJsCallback(ctx, 0, null);
        page.activity._callJsCallback(ctx, 0, null);
        // idle runs queued main-thread work, so the scripts are recorded before they are read.
        page.idle();
        assertTrue(page.lastScript().contains("onNativeException(\"Callback to resolved context: ConsolePlugin.getLastConsoleMessages\")"));

        // A context that does not wait must not be answered at all.
        page.activity._callJsCallback(new JsCallContext("ConsolePlugin.getLastConsoleMessages", false), 0, null);
        page.idle();
        assertTrue(page.lastScript().contains("Unexpected callback call"));

        // A context made before its activity is destroyed counts as inactive for the next
        // activity.
        JsCallContext old = new JsCallContext("AppActivityPlugin.getAppSettings", true);
        page.controller.pause().stop().destroy();
        Page next = new Page();
        next.activity._callJsCallback(old, 0, null);
        next.idle();
        assertTrue(next.lastScript().contains("Callback to inactive context"));
    }

    /**
     * A main-frame GET with a user gesture and no headers, enough for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void gamePageStaysAndOtherLinksOpenOutside() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String gamePage = shadowOf(page.webView).getLastLoadedUrl();

        // The game page's own address is handled in place: the call returns true and no outside
        // app is started.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(gamePage)));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // Any other link is also overridden and sent out as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://example.org/help")));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/help", opened.getDataString());

        // A link that no installed app handles is dropped, and the app goes on.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("unknown-scheme:link")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void leavingPausesTheGameAndEventsWaitForTheReturn() {
        Page page = new Page();
        page.leave();
        page.waitFor(Duration.ofSeconds(1));
        // The pause call reaches the page within a second of leaving.
        assertTrue(page.lastScript().contains("connector.platform.getPlugin().pause()"));

        // A notification tap while away raises its event only on return.
        page.controller.newIntent(new Intent().putExtra("push_code", "daily"));
        page.idle();
        assertTrue(page.scripts().stream().noneMatch(s -> s.contains("LocalPushes.clickEvent")));

        page.comeBack();
        assertTrue(page.lastScript().contains("onNativeEvent(\"LocalPushes.clickEvent\", {\"code\":\"daily\"})"));
        page.waitFor(Duration.ofSeconds(1));
        assertTrue(page.scripts().stream().anyMatch(s -> s.contains("connector.platform.getPlugin().resume()")));
        assertTrue(page.scripts().stream().anyMatch(s -> s.contains("cc.view._resizeEvent()")));
    }

    @Test
    public void backKeyGoesToThePage() {
        Page page = new Page();
        page.back();
        // The back key reaches the page as cc.KEY.back.
        assertTrue(page.lastScript().contains("cc.KEY.back"));
    }

    @Test
    public void keyboardResizeReachesDisplayFrameListeners() {
        Page page = new Page();
        List<Rect> frames = new ArrayList<>();
        page.activity.addDisplayFrameListener(frames::add);
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);

        // The keyboard opens: the visible frame shrinks to 300 pixels.
        shadowOf(page.activity.getWindowManager().getDefaultDisplay()).setHeight(300);
        // Two layouts with the same 300-pixel frame reach the listener only once, and the root
        // view takes that height.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, frames.size());
        assertEquals(300, frames.get(0).height());
        assertEquals(300, root.getLayoutParams().height);
    }

    @Test
    public void crashesAreRecordedAndPassedOn() {
        List<Throwable> passedOn = new ArrayList<>();
        // The default handler is global to the JVM, so the old one is restored in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Set before the Page is built, so the handler the app installs has this collector to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            Page page = new Page();
            List<Throwable> recorded = FirebaseCrashlytics.getRecordedExceptions();
            // Cleared so that the checks below can index from zero.
            recorded.clear();
            RuntimeException handled = new RuntimeException("handled");
            page.activity.recordException(handled);
            IllegalStateException crash = new IllegalStateException("crash");
            // The app's handler records the crash, wrapped in an exception whose message is
            // uncaughtException, and then hands the original crash on to the collector.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(handled, recorded.get(0));
            assertEquals("uncaughtException", recorded.get(1).getMessage());
            assertEquals(crash, recorded.get(1).getCause());
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
