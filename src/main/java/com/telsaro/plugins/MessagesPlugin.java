/*
 * Opens Android's share chooser with an invite text built from the page's data, and answers the
 * page when that activity returns. The pending callback context waits in a field between
 * inviteFriends and onActivityResult. So the answer depends on the activity passing its results on
 * to this plugin.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "MessagesPlugin";

    /**
     * Lets onActivityResult pick out results that belong to this plugin's share request.
     */
    private static final int REQUEST_CODE = 1000;
    /**
     * Holds the latest inviteFriends call until its result comes back. A second call before then
     * replaces it, so only the newer one is answered.
     */
    private JsCallContext inviteFriendsContext = null;

    public MessagesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Joins title, message and link in that order, one per line, skipping any key that is absent.
     * Example: title "Hi" and link "x" give "Hi\nx". With none of the three keys the shared text
     * is empty.
     */
    public void inviteFriends(JsCallContext ctx, JSONObject data) throws JSONException {
        inviteFriendsContext = ctx;

        Log.d(TAG, "inviteFriends data " + data);

        HashMap<String, String> map = Utils.convertJsonToMap(data);

        ArrayList<String> list = new ArrayList<>();
        if (map.containsKey("title")) {
            list.add(map.get("title"));
        }
        if (map.containsKey("message")) {
            list.add(map.get("message"));
        }
        if (map.containsKey("link")) {
            list.add(map.get("link"));
        }
        String msg = TextUtils.join("\n", list);
        Log.d(TAG, "inviteFriends - " + msg);

        Intent sendMessageIntent = new Intent();
        sendMessageIntent.setType("text/plain");
        sendMessageIntent.setAction(Intent.ACTION_SEND);
        sendMessageIntent.putExtra(Intent.EXTRA_TEXT, msg);

        activity.startActivityForResult(sendMessageIntent, REQUEST_CODE);
    }

    /**
     * The callback is sent whatever the result code is. The page learns only that the chooser
     * closed, not whether anything was shared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (inviteFriendsContext != null) {
                callJSCallback(inviteFriendsContext);
                inviteFriendsContext = null;
            }
        }
    }
}
