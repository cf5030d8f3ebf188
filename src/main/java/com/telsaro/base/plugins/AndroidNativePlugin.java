/*
 * Bridge the page's JavaScript calls into: callNative takes a "Plugin.method" name and a JSON
 * payload, checks the name against a fixed allow list, and invokes that method by reflection on a
 * plugin registered with addPlugin. Each call gets a JsCallContext that records whether the page
 * expects a callback. _callJsCallback guards the result path and refuses missing, unexpected,
 * inactive or already resolved contexts, so each call is answered at most once. If the method
 * cannot be found or invoked, or it throws, the error is reported as a native exception, and as a
 * failed result when a callback is expected.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNativePlugin extends AndroidWebViewPlugin {
	private static final String TAG = AndroidNativePlugin.class.getSimpleName();
	/**
	 * Calls to plugins named here skip the debug log line in callNative; errors are still logged.
	 */
	private static final List<String> silentPlugins = Arrays.asList("LocalStoragePlugin", "AudioPlugin");

	/**
	 * Names are matched whole as Plugin.method, and each has exactly one dot, which callNative
	 * relies on when splitting; the part before the dot must also be a key given to addPlugin.
	 */
	private final static List<String> supported = Arrays.asList(
		"AppActivityPlugin.getAppSettings",
		"AppActivityPlugin.closeApplication",
		"ConsolePlugin.getLastConsoleMessages",
		"AdMobPlugin.init",
		"AdMobPlugin.cacheRewarded",
		"AdMobPlugin.cacheInterstitial",
		"AdMobPlugin.show",
		"AppLovinPlugin.askPermission",
		"AppLovinPlugin.init",
		"AppLovinPlugin.cacheRewarded",
		"AppLovinPlugin.cacheInterstitial",
		"AppLovinPlugin.show",
		"AppLovinPlugin.resetConsentFlow",
		"AppLovinPlugin.showMediationDebugger",
		"AppLovinPlugin.showBanner",
		"AppLovinPlugin.hideBanner",
		"YandexAdsPlugin.init",
		"YandexAdsPlugin.cacheRewarded",
		"YandexAdsPlugin.cacheInterstitial",
		"YandexAdsPlugin.show",
		"YandexAdsPlugin.showBanner",
		"YandexAdsPlugin.hideBanner",
		"YandexAdsPlugin.showDebugPanel",
		"PurchasesPlugin.connect",
		"PurchasesPlugin.loadProducts",
		"PurchasesPlugin.loadSubscriptions",
		"PurchasesPlugin.loadSubscriptionsTokens",
		"PurchasesPlugin.purchase",
		"PurchasesPlugin.restore",
		"PurchasesPlugin.consumePurchase",
		"LocalStoragePlugin.initialize",
		"LocalStoragePlugin.setItem",
		"LocalStoragePlugin.removeItem",
		"LocalStoragePlugin.clear",
		"ReviewPlugin.requestReview",
		"AudioPlugin.sendBatch",
		"AdvertisingPlugin.getInstallReferrer",
		"MessagesPlugin.inviteFriends",
		"AdjustPlugin.logPurchase",
		"AdjustPlugin.logEvent",
		"AdjustPlugin.logAdRevenue",
		"AdjustPlugin.getAttribution",
		"AndroidSocialPlugin.refresh",
		"AndroidSocialPlugin.login",
		"AndroidSocialPlugin.aboutMe",
		"OneStoreSocialPlugin.refresh",
		"OneStoreSocialPlugin.updateOrInstall",
		"OneStoreSocialPlugin.login",
		"OneStoreSocialPlugin.aboutMe",
		"LocalPushesPlugin.askPermissions",
		"LocalPushesPlugin.sendPush",
		"LocalPushesPlugin.cancelPush",
		"YooKassaPlugin.openWidget",
		"FirebasePlugin.sendBatch",
		"FacebookPlugin.init",
		"FacebookPlugin.login",
		"FacebookPlugin.api",
		"GDPRPlugin.askPermission",
		"EpicGamesSocialPlugin.refresh",
		"EpicGamesSocialPlugin.login",
		"EpicGamesSocialPlugin.aboutMe",
		"EpicGamesPaymentsPlugin.loadProducts",
		"EpicGamesPaymentsPlugin.purchase",
		"EpicGamesPaymentsPlugin.consume",
		"EpicGamesPaymentsPlugin.restore"
	);

	/**
	 * Keyed by the plugin part of the call name; calling addPlugin again with the same path
	 * replaces the earlier plugin.
	 */
	private final Map<String, AndroidWebViewPlugin> plugins = new HashMap<>();

	public AndroidNativePlugin(WebView view, BaseAppActivity activity) {
		super(view, activity);
	}

	public void addPlugin(String path, AndroidWebViewPlugin plugin) {
		plugins.put(path, plugin);
	}

	/**
	 * The checks run in order, and each failure reports a native exception and returns without
	 * sending any result.
	 */
	public void _callJsCallback(JsCallContext ctx, int code, Object obj) {
		if (ctx == null) {
			onNativeException("No context for callback call");
			return;
		}

		if (!ctx.needsCallback()) {
			onNativeException("Unexpected callback call: " + ctx.getMethod());
			return;
		}

		if (!ctx.isActive()) {
			onNativeException("Callback to inactive context: " + ctx.getMethod());
			return;
		}

		if (ctx.isResolved()) {
			onNativeException("Callback to resolved context: " + ctx.getMethod());
			return;
		}

		// Marked resolved before the result goes out, so any second call for this context stops at
		// the isResolved check.
		ctx.resolve();

		onNativeResult(ctx.getMethod(), code, obj);
	}

	@JavascriptInterface
	public void callNative(final String name, final String dataStr) throws JSONException {
		if (!supported.contains(name)) {
			// The message appends every supported name, joined with " - ".
			onNativeException("Unsupported callNative - " + name + " - " + TextUtils.join(" - ", supported));
			return;
		}

		// dataStr must be a JSON object text; a parse failure throws JSONException to the
		// JavaScript caller.
		final JSONObject data = new JSONObject(dataStr);

		// TextUtils.split takes a regex, hence the escaped dot; "LocalPushesPlugin.sendPush" gives
		// pluginName LocalPushesPlugin and methodName sendPush.
		final String[] names = TextUtils.split(name, "\\.");
		final String pluginName = names[0];
		final String methodName = names[1];

		if (!silentPlugins.contains(pluginName)) {
			Log.d(TAG, "callNative " + name + " - " + dataStr);
		}

		// getBoolean throws when a flag is missing; both flags are then removed so the plugin sees
		// only its own options.
		final boolean hasData = data.getBoolean("_hasOptions");
		final boolean hasCallback = data.getBoolean("_hasCallback");

		data.remove("_hasOptions");
		data.remove("_hasCallback");

		final JsCallContext ctx = new JsCallContext(name, hasCallback);

		final AndroidWebViewPlugin plugin = plugins.get(pluginName);
		final Class<?> pluginClass = plugin.getClass();

		// The signature is (JsCallContext) or (JsCallContext, JSONObject); for example,
		// askPermissions declares the second form, so a call without _hasOptions true finds no
		// method and fails with NoSuchMethodException.
		List<Class<?>> paramTypesList = new ArrayList<>();
		List<Object> paramsList = new ArrayList<>();

		paramTypesList.add(JsCallContext.class);
		paramsList.add(ctx);

		if (hasData) {
			paramTypesList.add(JSONObject.class);
			paramsList.add(data);
		}

		Class<?>[] paramTypes = new Class[paramTypesList.size()];
		paramTypesList.toArray(paramTypes);

		final Object[] params = paramsList.toArray();

		// getDeclaredMethod finds only methods declared in the plugin's own class, not inherited
		// ones, and a private one found this way fails at invoke with IllegalAccessException.
		try {
			// Dispatch to the plugin method by its name from the JS call
			Method method = pluginClass.getDeclaredMethod(methodName, paramTypes);
			method.invoke(plugin, params);
		}

		catch(NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			String errorMessage = "Error callNative " + name + ": " + e;

			// When the plugin method itself threw, the message holds its stack trace with each
			// whitespace character turned into a space, so it fits on one line.
			if (e instanceof InvocationTargetException) {
				Throwable targetException = ((InvocationTargetException) e).getTargetException();

				StringWriter exceptionWriter = new StringWriter();
				targetException.printStackTrace(new PrintWriter(exceptionWriter));

				errorMessage = "Error callNative " + name + ": " + exceptionWriter.toString().replaceAll("\\s", " ");
			}

			// Only calls whose page expects a callback get a failed result; the native exception
			// is reported either way.
			if (ctx.needsCallback()) {
				callJSCallback(ctx,CODE_FAILED);
			}

			onNativeException(errorMessage);
			activity.recordException(e);
			Log.e(TAG, "Error callNative " + name, e);
		}
	}
}
