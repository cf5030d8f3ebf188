/*
 * Holds the web view and activity that every plugin needs, and routes all traffic to the page
 * through the activity. Callbacks go to the activity's _callJsCallback. Results, events and
 * exceptions become script strings that the activity posts. Subclasses add public methods that
 * take a JsCallContext, and they override the empty lifecycle hooks where they need them.
 */
package com.telsaro.base.plugins;

import android.content.Intent;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import org.json.JSONObject;

/**
 * Base of every plugin the page can call: answers calls, raises page events and reports problems,
 * all as JavaScript sent through the activity.
 */
public abstract class AndroidWebViewPlugin {
	/**
	 * Result codes passed to the page's callbacks and to onNativeResult.
	 */
	public static final int CODE_SUCCEED = 0;
	public static final int CODE_FAILED = 1;
	public static final int CODE_CANCELLED = 2;
	public static final int CODE_PENDING = 3;

	/**
	 * Script prefix that calls into the page's plugin object only when connector is defined and
	 * getPlugin() returns something. Each caller appends one method call and the closing brace
	 * that ends the if block.
	 */
	private static final String PLUGIN = "if (typeof connector !== 'undefined' && connector.platform.getPlugin()) { connector.platform.getPlugin().";

	protected final WebView webView;
	protected final BaseAppActivity activity;

	public AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
		this.webView = webView;
		this.activity = activity;
	}

	public void callJSCallback(JsCallContext ctx) {
		callJSCallback(ctx, CODE_SUCCEED);
	}

	public void callJSCallback(JsCallContext ctx, int code) {
		callJSCallback(ctx, code, null);
	}

	public void callJSCallback(JsCallContext ctx, int code, Object params) {
		activity._callJsCallback(ctx, code, params);
	}

	protected void onNativeResult(String method, int code, Object params) {
		// params is joined in by its string form, so a JSONObject is written as JSON text and null
		// as the literal null in the script.
		activity.postJavascript(PLUGIN + "onNativeResult(" + JSONObject.quote(method) + ", " + code + ", " + params + "); }");
	}

	public void onNativeEvent(String name) {
		onNativeEvent(name, null);
	}

	public void onNativeEvent(String name, JSONObject params) {
		// Events go through postJavascriptActive rather than postJavascript. The name is quoted
		// with JSONObject.quote, and null params become null in the script.
		activity.postJavascriptActive(PLUGIN + "onNativeEvent(" + JSONObject.quote(name) + ", " + params + "); }");
	}

	public void onNativeException(String message) {
		activity.postJavascript(PLUGIN + "onNativeException(" + JSONObject.quote(message) + "); }");
	}

	public void runOnMainThread(Runnable command) {
		activity.runOnMainThread(command);
	}

	public void onDestroy() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
