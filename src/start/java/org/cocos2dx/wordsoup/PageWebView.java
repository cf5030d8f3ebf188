package org.cocos2dx.wordsoup;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's WebView (set in robolectric.properties): keeps every script the app sends to the
 * page, in order, where Robolectric's own keeps only the last.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * The live list, not a copy: a test holding it also sees scripts sent later and can read them
     * by index from the end.
     */
    public List<String> getScripts() {
        return scripts;
    }
}
