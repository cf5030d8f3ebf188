/*
 * Hosts a full-screen WebView that loads a bundled or configured index page and links it to native
 * plugins. onCreate sets up the WebView, a chrome client that keeps recent console messages, a URL
 * router, the plugins and a process-wide uncaught-exception handler, then loads the page.
 * Lifecycle callbacks are passed on to the WebView, audio, the soft-input helper and local pushes.
 * Pause and resume calls reach the page's JavaScript through postJavascript, which runs scripts on
 * the view's thread. Scripts sent with postJavascriptActive while paused are queued until
 * onResume, and a static instance field gives other code the most recently created activity.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.ConsolePlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseAppActivity extends AppCompatActivity {
    private static final String TAG = BaseAppActivity.class.getSimpleName();
    /**
     * Set by onPause and onResume and read by delayed runnables and isPaused; volatile so that a
     * read on any thread sees the latest write.
     */
    private volatile boolean paused = false;
    /**
     * Set at the start of each onCreate, so it holds the most recently created activity.
     */
    private static BaseAppActivity instance;
    /**
     * Static so they outlive one activity: exceptionHandler is the handler this class installed,
     * and previousExceptionHandler is the one found before it, which is the handler delegated to.
     */
    private static Thread.UncaughtExceptionHandler exceptionHandler, previousExceptionHandler;
    protected WebView webView;
    /**
     * Link and time of the last URL handed to an external app; the uncaught-exception handler
     * appends it to its message once, then clears it.
     */
    private String lastShouldOverrideUrlLoading = null;
    private ArrayList<String> postJSActiveQueue = new ArrayList<>();
    /**
     * Static and not final: onCreate may replace it with a configured external page, and the URL
     * router compares each request with whichever value it holds.
     */
    private static String INDEX_HTML = "file:///android_asset/index.html";
    /**
     * Keeps the newest page console messages, each at most 1000 characters plus an ellipsis;
     * getLastConsoleMessages returns this same queue, not a copy.
     */
    private final ConcurrentLinkedQueue<String> consoleMessages = new ConcurrentLinkedQueue<>();
    private static final int CONSOLE_MESSAGES_LIMIT = 15;
    protected IAppConfig appConfig;

    private LocalStoragePlugin localStorage;
    private LocalPushesPlugin localPushes;
    private AppActivityPlugin appActivity;
    private AndroidNativePlugin nativePlugin;
    private ConsolePlugin consolePlugin;
    private AudioPlugin audio;
    private Handler mainLoopHandler;
    private String idfa = "";
    private SoftInputAssist softInputAssist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        instance = this;
        // The subclass config supplies the theme, the layout and the WebView id used below; the
        // theme is set before super.onCreate and setContentView so that it applies to this
        // activity.
        appConfig = getAppConfig();
        setTheme(appConfig.getAppTheme());
        findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
        super.onCreate(savedInstanceState);
        setContentView(appConfig.getContentView());
        initExceptionHandler();
        // Bound to the main looper, so runOnMainThread can post work to the UI thread from any
        // thread.
        mainLoopHandler = new Handler(Looper.getMainLooper());

        // The layout from getContentView must contain this id, because everything below uses the
        // view without a null check.
        webView = findViewById(appConfig.getWebViewId());
        webView.setBackgroundColor(Color.WHITE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Created after setContentView because it takes the content container's first child as its
        // root view.
        softInputAssist = new SoftInputAssist(this);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String text = consoleMessage.message();
                // A 1500-character message is stored as its first 1000 characters plus "...", 1003
                // characters in all.
                if (text.length() > 1000) {
                    text = text.substring(0, 1000) + "...";
                }
                consoleMessages.add(text);
                // Trims from the head after each add: with a limit of 15, the 16th message pushes
                // out the oldest.
                while (consoleMessages.size() > CONSOLE_MESSAGES_LIMIT) {
                    consoleMessages.poll();
                }
                // Returns the default result, so the WebView still handles the message in its
                // usual way.
                return super.onConsoleMessage(consoleMessage);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String uri = request.getUrl().toString();
                String message = "shouldOverrideUrlLoading " + uri + " " + new Date();
                Log.d(TAG, message);
                // A URL counts as a reload only when it contains both the publish/html5 path and a
                // source query, for example .../publish/html5/index.html?source=x.
                boolean isReload = (uri.contains("publish/html5") && uri.contains("?source="));
                if (isReload) {
                    // From now on, reloads read from the cache first and go to the network only on
                    // a miss.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // The game page itself stays in the WebView, any other link opens externally
                if (INDEX_HTML.equals(uri) || isReload) {
                    Log.d(TAG, "location.reload " + uri);
                    // The WebView loads the URL itself, and returning true cancels the original
                    // navigation so the page does not load twice.
                    webView.loadUrl(uri);
                    return true;
                }

                // Remembered for the uncaught-exception handler, which adds it to the next crash
                // message.
                lastShouldOverrideUrlLoading = message;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, message, e);
                    RuntimeException exception = new RuntimeException(message, e);
                    recordException(exception);
                    return true;
                }
            }
        });
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Plugins are registered before the first loadUrl, so the JavaScript interface is present
        // when the page starts.
        initPlugins();

        // When project.json names an external page, it replaces INDEX_HTML for this load and for
        // later router checks, with cache-first loading; getExternalIndexHtml adds a new timestamp
        // query on each call.
        String extIndexHtml = Utils.getExternalIndexHtml(this);
        if (extIndexHtml != null) {
            INDEX_HTML = extIndexHtml;
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Log.d(TAG, "indexHtml " + INDEX_HTML);
        }
        webView.loadUrl(INDEX_HTML);

        hideSystemUI();
    }

    /**
     * Creates the built-in plugins, each given the WebView and this activity. Only nativePlugin is
     * exposed to the page directly, as AndroidNative; the others are registered in it by name. It
     * must be created before any makePluginCallable call, since registration goes through it, and
     * an override that registers earlier would meet a null field.
     */
    protected void initPlugins() {
        localStorage = new LocalStoragePlugin(webView, this);
        localPushes = new LocalPushesPlugin(webView, this);
        appActivity = new AppActivityPlugin(webView, this);
        nativePlugin = new AndroidNativePlugin(webView, this);
        consolePlugin = new ConsolePlugin(webView, this);

        webView.addJavascriptInterface(nativePlugin, "AndroidNative");

        audio = new AudioPlugin(webView, this);
        makePluginCallable("AudioPlugin", audio);

        makePluginCallable("AndroidNative", nativePlugin);
        makePluginCallable("LocalStoragePlugin", localStorage);
        makePluginCallable("AppActivityPlugin", appActivity);
        makePluginCallable("LocalPushesPlugin", localPushes);
        makePluginCallable("ConsolePlugin", consolePlugin);
    }

    /**
     * Passes the context, callback id and parameters unchanged to the native plugin, which
     * delivers the result to the page.
     */
    public void _callJsCallback(JsCallContext jsCallContext, int callbackId, Object params) {
        nativePlugin._callJsCallback(jsCallContext, callbackId, params);
    }

    /**
     * Requires initPlugins to have created nativePlugin; the name is the key under which the
     * plugin is registered with it.
     */
    public void makePluginCallable(String pluginName, AndroidWebViewPlugin plugin) {
        nativePlugin.addPlugin(pluginName, plugin);
    }

    /**
     * Here it only logs at error level; the URL router, the crash handler and getMetaData all
     * report through it, so an override changes where their exceptions go.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }

    /**
     * Installs a process-wide default handler that records the crash, then hands it to the earlier
     * handler, or exits with status 1 when there was none.
     */
    private void initExceptionHandler() {
        // A recreated activity replaces its predecessor's handler instead of chaining to it
        if (Thread.getDefaultUncaughtExceptionHandler() != exceptionHandler) {
            previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Copied into a local so the new handler keeps the predecessor chosen at install time,
        // even if the static field changes later.
        final Thread.UncaughtExceptionHandler handler = previousExceptionHandler;
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                String message = "uncaughtException";
                // The last external link is added to the message once and cleared, so a later
                // crash does not repeat it.
                if (lastShouldOverrideUrlLoading != null) {
                    message += lastShouldOverrideUrlLoading;
                    lastShouldOverrideUrlLoading = null;
                }
                RuntimeException exception = new RuntimeException(message, e);
                recordException(exception);
                if (handler != null) {
                    handler.uncaughtException(t, e);
                } else {
                    System.exit(1);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (localStorage != null) {
            localStorage.destroy();
            localStorage = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (audio != null) {
            audio.onDestroy();
            audio = null;
        }
        if (softInputAssist != null) {
            softInputAssist.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        webView.onPause();
        if (audio != null) {
            audio.onPause();
        }
        super.onPause();
        paused = true;
        gamePause();

        if (softInputAssist != null) {
            softInputAssist.onPause();
        }
    }

    private void gamePause() {
        if (webView == null) {
            return;
        }
        // Sends the page's pause call 1, 2, 3, 5 and 10 seconds after pausing, each only if the
        // activity is still paused. Because the script checks that connector exists, a later
        // attempt can reach a connector that appears after an earlier one, and a resume in between
        // turns the remaining attempts into no-ops.
        for (int seconds : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        postJavascript("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().pause(); }");
                    }
                }
            }, seconds * 1000);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (audio != null) {
            audio.onStart();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (audio != null) {
            audio.onStop();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        webView.onResume();
        paused = false;
        if (audio != null) {
            audio.onResume();
        }
        gameResume();

        if (softInputAssist != null) {
            softInputAssist.onResume();
        }

        // Replays the scripts queued while paused, in their original order, then starts a new
        // empty list.
        for (String js : postJSActiveQueue) {
            postJavascript(js);
        }
        postJSActiveQueue = new ArrayList<>();
    }

    private void gameResume() {
        if (webView == null) {
            return;
        }
        // Mirrors gamePause: resume calls at 1, 2, 3, 5 and 10 seconds, each skipped if the
        // activity has paused again.
        for (int seconds : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().resume(); }");
                    }
                }
            }, seconds * 1000);
        }

        // Also asks cc.view to rerun its resize handling once a second for five seconds; the
        // script does nothing when cc or cc.view is missing.
        for (int seconds : Arrays.asList(1, 2, 3, 4, 5)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("typeof cc !== 'undefined' && cc.view && cc.view._resizeEvent();");
                    }
                }
            }, seconds * 1000);
        }
    }

    /**
     * Runs the script now when active; while paused it is held until onResume, so these scripts do
     * not run in the background.
     */
    public void postJavascriptActive(String script) {
        if (!paused) {
            postJavascript(script);
        } else {
            postJSActiveQueue.add(script);
        }
    }

    /**
     * Does nothing once onDestroy has cleared the WebView. View.post lets callers on any thread
     * use it, and the second null check covers a destroy that happens between the post and the
     * run.
     */
    public void postJavascript(final String script) {
        if (webView == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        postJavascript("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Works only after onCreate has created the handler.
     */
    public void runOnMainThread(Runnable command) {
        mainLoopHandler.post(command);
    }

    public static BaseAppActivity getInstance() {
        return instance;
    }

    /**
     * Returns null when the asset is missing or cannot be opened as a file descriptor, as with a
     * compressed asset.
     */
    public AssetFileDescriptor openAssetFile(String filename) {
        try {
            return getAssets().openFd(filename);
        } catch (IOException e) {
            Log.e(TAG, "open asset file error - " + filename, e);
            return null;
        }
    }

    public abstract IAppConfig getAppConfig();

    public ConcurrentLinkedQueue<String> getLastConsoleMessages() {
        return consoleMessages;
    }

    /**
     * Reads a string from the app's manifest meta-data. A missing bundle, a missing key or a
     * failed lookup each give an empty string, and only the failed lookup is recorded.
     */
    public String getMetaData(String key) {
        try {
            Context context = getApplicationContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle == null ? "" : bundle.getString(key, "");
        } catch (PackageManager.NameNotFoundException e) {
            recordException(e);
            Log.e(TAG, "getMetaData " + key + " error", e);
            return "";
        }
    }

    public String getStringResourceByName(String name) {
        // An id of 0 means no string resource has that name, which gives an empty string.
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId != 0) {
            return getString(resId);
        }

        return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (localPushes != null) {
            localPushes.onNewIntent(intent);
        }
    }

    public boolean isAudioPluginAvailable() {
        return audio != null;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String aIdfa) {
        idfa = aIdfa;
    }

    /**
     * Lets content draw behind the system bars, hides the status and navigation bars, and lets a
     * swipe show them briefly. The visibility listener calls this method again on every change, so
     * the bars are hidden again after they reappear.
     */
    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();

        getWindow().setDecorFitsSystemWindows(false);

        WindowInsetsController windowInsetsController = getWindow().getInsetsController();
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            hideSystemUI();
        });
    }

    /**
     * Requires onCreate to have created softInputAssist; the listener gets the visible frame each
     * time its height changes.
     */
    public void addDisplayFrameListener(OnDisplayFrameUpdateListener listener) {
        softInputAssist.addListener(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode - " + requestCode + ", permissions - " + Arrays.toString(permissions) + ", grantResults - " + Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permission results on to local pushes once they exist.
        if (localPushes != null) {
            localPushes.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
