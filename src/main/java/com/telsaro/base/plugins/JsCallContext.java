package com.telsaro.base.plugins;

import com.telsaro.base.BaseAppActivity;

/**
 * One call from the page: its "Plugin.method" name, whether the page waits for an answer, and
 * whether that answer was given. The call belongs to the activity that took it.
 */
public class JsCallContext {
	private final String method;
	private final boolean needsCallback;
	private final BaseAppActivity activity;
	private boolean resolved = false;

	public JsCallContext(String method, boolean needsCallback) {
		this.method = method;
		this.needsCallback = needsCallback;
		// Captured when the call is made, so the call stays tied to the activity that took it even
		// after another one becomes current.
		this.activity = BaseAppActivity.getInstance();
	}

	public String getMethod() {
		return method;
	}

	public boolean needsCallback() {
		return needsCallback;
	}

	/**
	 * The call is active while the activity that took it is the current one and not destroyed.
	 */
	public boolean isActive() {
		return activity != null && activity == BaseAppActivity.getInstance() && !activity.isDestroyed();
	}

	public synchronized boolean isResolved() {
		return resolved;
	}

	/**
	 * Synchronized together with isResolved, so an answer marked on one thread is seen on another.
	 */
	public synchronized void resolve() {
		resolved = true;
	}
}
