package com.telsaro.base.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import org.json.JSONArray;

/**
 * Hands the page the last messages it wrote to the console, oldest first.
 */
public class ConsolePlugin extends AndroidWebViewPlugin {

	public ConsolePlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
	}

	public void getLastConsoleMessages(JsCallContext ctx) {
		// Wrapped as a JSON array so the messages are sent as a list rather than a string.
		JSONArray messages = new JSONArray(activity.getLastConsoleMessages());
		callJSCallback(ctx, CODE_SUCCEED, Utils.jsonOf("messages", messages));
	}
}
