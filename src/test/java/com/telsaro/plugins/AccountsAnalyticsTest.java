/*
 * Robolectric tests that drive the page bridge through Page. Each test calls a plugin method by
 * name, answers any screen the call opened, and reads the JavaScript the bridge sent back to check
 * the result code and data. The tests cover Google and Facebook sign-in, Adjust tracking and
 * attribution, Firebase batched events and the invite share sheet. Several tests end a session by
 * leaving and destroying the activity, then build a new Page to show which state lasts beyond one
 * activity. The lists from Adjust.getRecordedCalls and FirebaseAnalytics.getLoggedEvents hold
 * calls made earlier in the same test, so tests clear them first or search them from the end.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.wordsoup.AppStart.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsAnalyticsTest {

    /** The data of the last answer to method, checking its code; null when it carries none. */
    private static JSONObject result(Page page, String method, int code) throws Exception {
        String s = page.lastScript();
        String head = "onNativeResult(\"" + method + "\", " + code + ", ";
        // Only the last script is checked, so the answer must be the most recent thing sent; a
        // wrong method or code fails here, and the whole script is the failure message.
        assertTrue(s, s.contains(head));
        // The data runs from the end of the head to the last "); }", so braces or parentheses
        // inside the JSON do not cut it short: onNativeResult("X", 0, {"a":1}); } yields {"a":1}.
        String data = s.substring(s.indexOf(head) + head.length(), s.lastIndexOf("); }"));
        // A literal null means the answer carried no data, which lets tests use assertNull on
        // failures and data-less successes.
        return data.equals("null") ? null : new JSONObject(data);
    }

    /**
     * Builds result data from alternating key and value strings: extras("id", "g1") puts id=g1; an
     * odd count would fail on pairs[i + 1].
     */
    private static Intent extras(String... pairs) {
        Intent data = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putExtra(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void googleLoginAboutMeAndRefreshInANewSession() throws Exception {
        Page page = new Page();
        page.call("AndroidSocialPlugin.login", null, true);
        // answer replies to the screen the call opened with this result code and extras, and hands
        // back the Intent that opened it for the checks below.
        Intent screen = page.answer(Activity.RESULT_OK, extras("id", "g1", "email", "a@b.c",
            "displayName", "Ann", "photoUrl", "https://example.org/a.png"));
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
        JSONObject login = result(page, "AndroidSocialPlugin.login", 0);
        assertEquals("g1", login.getString("userId"));
        // Only non-emptiness is checked here; the exact token is compared later with the one a
        // silent refresh returns.
        assertFalse(login.getString("accessToken").isEmpty());

        page.call("AndroidSocialPlugin.aboutMe", null, true);
        JSONObject me = result(page, "AndroidSocialPlugin.aboutMe", 0);
        assertEquals("g1", me.getString("id"));
        assertEquals("a@b.c", me.getString("email"));
        assertEquals("Ann", me.getString("name"));
        // The picture URL sits under picture.data.url rather than at the top level.
        assertEquals("https://example.org/a.png", me.getJSONObject("picture").getJSONObject("data").getString("url"));

        // The account is kept: a new session's refresh signs in silently.
        page.leave();
        // Destroying the activity after leaving it ends the session, so the next Page has to find
        // the account in something that outlives the activity.
        page.controller.destroy();
        Page next = new Page();
        next.call("AndroidSocialPlugin.refresh", null, true);
        JSONObject refreshed = result(next, "AndroidSocialPlugin.refresh", 0);
        assertEquals("g1", refreshed.getString("userId"));
        // The silent sign-in must return the same token the first login gave.
        assertEquals(login.getString("accessToken"), refreshed.getString("accessToken"));
    }

    @Test
    public void googleLoginCancelledFailsAndSignedOutRefreshIsEmpty() throws Exception {
        Page page = new Page();
        page.call("AndroidSocialPlugin.login", null, true);
        // A cancelled sign-in answers code 1 with no data.
        page.answer(Activity.RESULT_CANCELED, null);
        assertNull(result(page, "AndroidSocialPlugin.login", 1));
        page.call("AndroidSocialPlugin.login", null, true);
        // An OK result without an id extra still fails: an email alone is not a signed-in account.
        page.answer(Activity.RESULT_OK, extras("email", "a@b.c"));
        assertNull(result(page, "AndroidSocialPlugin.login", 1));

        page.call("AndroidSocialPlugin.refresh", null, true);
        JSONObject refreshed = result(page, "AndroidSocialPlugin.refresh", 0);
        // A signed-out refresh succeeds with code 0 and empty strings instead of failing.
        assertEquals("", refreshed.getString("userId"));
        assertEquals("", refreshed.getString("accessToken"));
        page.call("AndroidSocialPlugin.aboutMe", null, true);
        // aboutMe while signed out answers an empty object with no keys.
        assertEquals(0, result(page, "AndroidSocialPlugin.aboutMe", 0).length());
    }

    @Test
    public void facebookInitLoginAndApi() throws Exception {
        Page page = new Page();
        page.call("FacebookPlugin.init", null, true);
        JSONObject init = result(page, "FacebookPlugin.init", 0);
        assertEquals("gaming", init.getString("graphDomain"));
        // Before any login, init reports no access token at all rather than an empty one.
        assertFalse(init.has("accessToken"));

        // Permissions arrive as one comma-separated string and must reach the login screen split
        // into a list.
        page.call("FacebookPlugin.login", "{\"permissions\": \"email,public_profile\"}", true);
        Intent screen = page.answer(Activity.RESULT_OK, extras("user_id", "f1", "name", "Ann", "email", "a@b.c"));
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        assertEquals(List.of("email", "public_profile"), screen.getStringArrayListExtra("permissions"));
        JSONObject login = result(page, "FacebookPlugin.login", 0);
        // The Facebook answer spells the key userID, unlike userId in the Google answer.
        assertEquals("f1", login.getString("userID"));
        assertFalse(login.getString("accessToken").isEmpty());
        assertFalse(login.getString("instantUserID").isEmpty());

        // The Graph call for /me answers with the id, name and email the login screen returned.
        page.call("FacebookPlugin.api", "{\"apiMethod\": \"/me\", \"httpMethod\": \"GET\", \"params\": {\"fields\": \"id,name,email\"}}", true);
        JSONObject me = result(page, "FacebookPlugin.api", 0);
        assertEquals("f1", me.getString("id"));
        assertEquals("Ann", me.getString("name"));
        assertEquals("a@b.c", me.getString("email"));

        page.call("FacebookPlugin.api", "{\"apiMethod\": \"/someone\", \"httpMethod\": \"GET\", \"params\": {}}", true);
        // A path other than /me fails with code 1 and no data.
        assertNull(result(page, "FacebookPlugin.api", 1));

        // The login is kept: a new session's init reports it.
        page.leave();
        // Same session end as in the Google test; init in the new Page must report the kept login.
        page.controller.destroy();
        Page next = new Page();
        next.call("FacebookPlugin.init", null, true);
        JSONObject kept = result(next, "FacebookPlugin.init", 0);
        assertEquals(login.getString("accessToken"), kept.getString("accessToken"));
        assertEquals(login.getString("instantUserID"), kept.getString("instantUserID"));
    }

    @Test
    public void facebookLoginCancelledOrFailedAnswersFailure() throws Exception {
        Page page = new Page();
        page.call("FacebookPlugin.login", "{\"permissions\": \"public_profile\"}", true);
        page.answer(Activity.RESULT_CANCELED, null);
        assertNull(result(page, "FacebookPlugin.login", 1));

        page.call("FacebookPlugin.login", "{\"permissions\": \"public_profile\"}", true);
        // An OK result carrying an error extra counts as a failed login, just like a cancel.
        page.answer(Activity.RESULT_OK, extras("error", "denied"));
        assertNull(result(page, "FacebookPlugin.login", 1));

        // Graph needs a login.
        page.call("FacebookPlugin.api", "{\"apiMethod\": \"/me\", \"httpMethod\": \"GET\", \"params\": {}}", true);
        assertNull(result(page, "FacebookPlugin.api", 1));
    }

    /**
     * Searches the recorded calls from the end, so the latest call of that kind wins; returns null
     * when there is none.
     */
    private static JSONObject lastCall(String call) {
        List<JSONObject> calls = Adjust.getRecordedCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).optString("call").equals(call)) {
                return calls.get(i);
            }
        }
        return null;
    }

    @Test
    public void adjustStartsWithTheShippedTokenAndAttributionReachesThePage() throws Exception {
        Page page = new Page();
        // Creating the Page alone starts Adjust; no bridge call is needed before this record
        // exists.
        JSONObject init = lastCall("initSdk");
        assertEquals("wordsoupadjust", init.getString("appToken"));
        assertEquals("production", init.getString("environment"));
        // Attribution is pushed to the page as an event on start, here with an empty network.
        assertTrue(page.scripts().stream().anyMatch(s ->
            s.contains("onNativeEvent(\"AdjustPlugin.onAttributionChanged\", {") && s.contains("\"network\":\"\"")));

        page.call("AdjustPlugin.getAttribution", null, true);
        JSONObject attribution = result(page, "AdjustPlugin.getAttribution", 0);
        assertEquals("", attribution.getString("network"));
        assertEquals("", attribution.getString("channel"));

        // A new session in the same process hears no attribution until it changes.
        page.leave();
        page.controller.destroy();
        Page next = new Page();
        next.call("AdjustPlugin.getAttribution", null, true);
        // getAttribution answers code 1 with no data rather than empty fields.
        assertNull(result(next, "AdjustPlugin.getAttribution", 1));
    }

    @Test
    public void adjustReceivesPurchasesEventsAndAdRevenue() throws Exception {
        Page page = new Page();
        List<JSONObject> calls = Adjust.getRecordedCalls();
        // Clearing first makes the indexes below start at this test's own calls.
        calls.clear();
        // Callback false means no answer script is expected; only the recorded calls are checked.
        page.call("AdjustPlugin.logPurchase", "{\"eventToken\": \"buy\", \"transactionID\": \"t1\", \"currency\": \"EUR\", \"amount\": 2.5}", false);
        page.call("AdjustPlugin.logEvent", "{\"eventToken\": \"level\"}", false);
        // Each pair is the source name the page sends and the source Adjust must receive: unknown
        // falls back to admob_sdk.
        String[][] sources = {{"app_lovin", "applovin_max_sdk"}, {"yandex_app_ads", "publisher_sdk"},
            {"ad_mob", "admob_sdk"}, {"unknown", "admob_sdk"}};
        for (String[] source : sources) {
            page.call("AdjustPlugin.logAdRevenue", "{\"revenue\": 0.25, \"source\": \"" + source[0] + "\"}", false);
        }

        // Compared as a string, so key order matters too: transactionID becomes orderId and amount
        // becomes revenue.
        assertEquals("{\"call\":\"trackEvent\",\"eventToken\":\"buy\",\"revenue\":2.5,\"currency\":\"EUR\",\"orderId\":\"t1\"}", calls.get(0).toString());
        assertEquals("{\"call\":\"trackEvent\",\"eventToken\":\"level\"}", calls.get(1).toString());
        for (int i = 0; i < sources.length; i++) {
            JSONObject revenue = calls.get(2 + i);
            assertEquals(sources[i][1], revenue.getString("source"));
            assertEquals(0.25, revenue.getDouble("revenue"), 0);
            // Ad revenue currency is USD whatever the source.
            assertEquals("USD", revenue.getString("currency"));
        }
        // Two events plus four revenue calls and nothing else.
        assertEquals(6, calls.size());
    }

    @Test
    public void firebaseSendBatchLogsEvents() throws Exception {
        Page page = new Page();
        List<JSONObject> events = FirebaseAnalytics.getLoggedEvents();
        events.clear();
        // Only the logEvent entry is logged; the entry with an unknown action is skipped without
        // failing the batch.
        page.call("FirebasePlugin.sendBatch", "{\"batch\": [{\"action\": \"logEvent\", \"name\": \"level_up\", \"params\": {\"level\": 3, \"score\": 1.5, \"mode\": \"hard\"}}, {\"action\": \"other\", \"name\": \"x\"}]}", true);
        // The batch answers code 0 with no data.
        assertNull(result(page, "FirebasePlugin.sendBatch", 0));
        assertEquals(1, events.size());
        assertEquals("level_up", events.get(0).getString("name"));
        JSONObject params = events.get(0).getJSONObject("params");
        // Parameter types are kept: the integer 3 arrives as a Long, 1.5 as a Double and the
        // string as is.
        assertEquals(3L, params.get("level"));
        assertEquals(1.5, params.get("score"));
        assertEquals("hard", params.get("mode"));

        int before = page.scripts().size();
        page.call("FirebasePlugin.sendBatch", "{\"batch\": [{\"action\": \"logEvent\", \"name\": \"quiet\"}]}", false);
        // With no callback the call sends no script at all, yet its event is still logged.
        assertEquals(before, page.scripts().size());
        assertEquals(2, events.size());
    }

    @Test
    public void inviteFriendsOpensTheShareSheetAndAnswersOnReturn() throws Exception {
        Page page = new Page();
        page.call("MessagesPlugin.inviteFriends", "{\"title\": \"Word Soup\", \"message\": \"Play with me\", \"link\": \"https://example.org/i\"}", true);
        // The share sheet is answered as cancelled, as a sheet usually returns.
        Intent sheet = page.answer(Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_SEND, sheet.getAction());
        assertEquals("text/plain", sheet.getType());
        // Title, message and link are joined with newlines into one text extra.
        assertEquals("Word Soup\nPlay with me\nhttps://example.org/i", sheet.getStringExtra(Intent.EXTRA_TEXT));
        // Even a cancelled sheet answers code 0 with no data.
        assertNull(result(page, "MessagesPlugin.inviteFriends", 0));
    }
}
