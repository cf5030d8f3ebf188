/*
 * Robolectric tests of the ad and consent plugins: AppLovin, Yandex and AdMob full-screen and
 * banner ads, the consent flows that feed Adjust third-party sharing, and the advertising id. Each
 * test calls the bridge through Page, remembers how many scripts had been sent, then reduces the
 * onNativeEvent scripts sent after that point to "event name" strings and compares them with the
 * expected order. A full-screen ad opens an activity, and the page leaving and coming back lets
 * that ad run its events. Banner checks read the view tree under the content view, where the
 * banner is added as a last child and the page view gets padding.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.ump.UserMessagingPlatform;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

import org.cocos2dx.wordsoup.AppStart.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Group 1 is the event name and group 2 the payload up to the final "); }"; the greedy match
     * keeps parentheses inside the JSON.
     */
    private static final Pattern EVENT = Pattern.compile("onNativeEvent\\(\"([^\"]+)\", (.*)\\); }$");
    /**
     * One ad unit id for each of the three formats; tests that leave a format out use their own
     * JSON.
     */
    private static final String IDS = "{\"rewarded\": \"r1\", \"interstitial\": \"i1\", \"banner\": \"b1\"}";

    /** Events the page got from script number from on, each as "Event name". */
    private static List<String> events(Page page, int from) throws Exception {
        List<String> out = new ArrayList<>();
        for (String s : page.scripts().subList(from, page.scripts().size())) {
            Matcher m = EVENT.matcher(s);
            // Scripts that are not events are skipped. onNativeEvent("AppLovinPlugin.onAdLoaded",
            // {"name":"rewarded"}); } becomes "AppLovinPlugin.onAdLoaded rewarded"; a payload
            // without a name leaves a trailing space.
            if (m.find()) out.add(m.group(1) + " " + new JSONObject(m.group(2)).optString("name"));
        }
        return out;
    }

    /**
     * Scans every script and keeps the last payload of that event, so a later interstitial
     * overwrites an earlier rewarded; returns null if the event never came.
     */
    private static JSONObject payload(Page page, String event) throws Exception {
        JSONObject found = null;
        for (String s : page.scripts()) {
            Matcher m = EVENT.matcher(s);
            if (m.find() && m.group(1).equals(event)) found = new JSONObject(m.group(2));
        }
        return found;
    }

    /** The page sends the same call twice before the app's main thread gets to run. */
    private static void twice(Page page, String name) throws Exception {
        // Takes the interface the WebView registered under AndroidNative and calls it directly, as
        // the page's script would.
        AndroidNativePlugin bridge = (AndroidNativePlugin) shadowOf(page.webView).getJavascriptInterface("AndroidNative");
        // The envelope flags say the call has no options and wants no answer.
        bridge.callNative(name, "{\"_hasOptions\": false, \"_hasCallback\": false}");
        bridge.callNative(name, "{\"_hasOptions\": false, \"_hasCallback\": false}");
        // Both calls are queued before the looper runs, so the second meets the first still
        // loading.
        page.idle();
    }

    private static JSONObject lastSharing() throws Exception {
        List<JSONObject> calls = Adjust.getRecordedCalls();
        // The last recorded Adjust call must be the sharing update; the result is its google_dma
        // block, such as eea 0 with both signals 1.
        JSONObject last = calls.get(calls.size() - 1);
        assertEquals("trackThirdPartySharing", last.getString("call"));
        return last.getJSONObject("granularOptions").getJSONObject("google_dma");
    }

    private static ViewGroup content(Page page) {
        return page.activity.findViewById(android.R.id.content);
    }

    /** The banner is the content view's last child, at the bottom, and the page is padded above it. */
    private static void assertBannerShown(Page page, Class<?> type) {
        ViewGroup content = content(page);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(type.isInstance(banner));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The banner is 50 high, and the page view's bottom padding matches it so nothing is drawn
        // under the banner.
        assertEquals(50, params.height);
        // The page view keeps the content's full height; room is made by padding, not by shrinking
        // the view.
        assertEquals(content.getHeight(), content.getChildAt(0).getHeight());
        assertEquals(50, content.getChildAt(0).getPaddingBottom());
    }

    private static void assertBannerHidden(Page page) {
        // Hiding removes the banner view and resets the padding to 0.
        assertEquals(1, content(page).getChildCount());
        assertEquals(0, content(page).getChildAt(0).getPaddingBottom());
    }

    @Test
    public void appLovinAskPermissionResetAndDebugger() throws Exception {
        Page page = new Page();
        page.call("AppLovinPlugin.askPermission", "{\"privacy\": \"https://example.org/p\", \"terms\": \"https://example.org/t\"}", true);
        // askPermission also initialises the SDK.
        assertTrue(AppLovinSdk.getInstance(page.activity).isInitialized());
        assertTrue(page.lastScript().contains("onNativeResult(\"AppLovinPlugin.askPermission\", 0, null)"));
        // Outside the GDPR countries both signals are granted.
        assertEquals("{\"eea\":\"0\",\"ad_personalization\":\"1\",\"ad_user_data\":\"1\"}", lastSharing().toString());

        // With no callback, success shows up only in the log under this tag.
        page.call("AppLovinPlugin.resetConsentFlow", null, false);
        assertTrue(ShadowLog.getLogsForTag("AppLovinPlugin").stream().anyMatch(l -> l.msg.equals("resetConsentFlow - success")));

        page.call("AppLovinPlugin.showMediationDebugger", null, false);
        // The mediation debugger opens as an activity.
        assertEquals(AppLovinSdk.ACTION_MEDIATION_DEBUGGER, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appLovinCachesAndShowsFullScreenAds() throws Exception {
        Page page = new Page();
        page.call("AppLovinPlugin.init", IDS, true);
        assertTrue(page.lastScript().contains("onNativeResult(\"AppLovinPlugin.init\", 0, null)"));
        // Events from init are left out by starting the count here.
        int from = page.scripts().size();
        page.call("AppLovinPlugin.cacheRewarded", null, false);
        page.call("AppLovinPlugin.show", "{\"name\": \"rewarded\"}", false);
        // Showing starts the ad's activity; leaving and coming back then plays out its events.
        assertEquals("com.applovin.mediation.SHOW_AD", shadowOf(page.activity).getNextStartedActivity().getAction());
        page.leave();
        page.comeBack();
        page.call("AppLovinPlugin.cacheInterstitial", null, false);
        page.call("AppLovinPlugin.show", "{\"name\": \"interstitial\"}", false);
        page.leave();
        page.comeBack();
        String p = "AppLovinPlugin.";
        // Only the rewarded sequence has onUserRewarded, which comes before onAdHidden; both
        // formats report revenue after display.
        assertEquals(List.of(p + "onAdLoaded rewarded", p + "onAdDisplayed rewarded", p + "onAdRevenuePaid rewarded",
                p + "onUserRewarded rewarded", p + "onAdHidden rewarded",
                p + "onAdLoaded interstitial", p + "onAdDisplayed interstitial", p + "onAdRevenuePaid interstitial",
                p + "onAdHidden interstitial"), events(page, from));
        // payload keeps the last onAdDisplayed, so the interstitial's unit id is expected.
        assertEquals("i1", payload(page, p + "onAdDisplayed").getString("adUnitId"));
        assertEquals(0.004, payload(page, p + "onAdRevenuePaid").getDouble("cost"), 1e-9);
    }

    @Test
    public void appLovinBannerPadsThePageUntilHidden() throws Exception {
        Page page = new Page();
        page.call("AppLovinPlugin.init", IDS, true);
        int from = page.scripts().size();
        page.call("AppLovinPlugin.showBanner", null, false);
        assertBannerShown(page, MaxAdView.class);
        // A second banner is refused while one exists.
        page.call("AppLovinPlugin.showBanner", null, false);
        // The first banner loads and reports revenue; the refused second one sends onAdLoadFailed
        // for sticky.
        assertEquals(List.of("AppLovinPlugin.onAdLoaded sticky", "AppLovinPlugin.onAdRevenuePaid sticky",
                "AppLovinPlugin.onAdLoadFailed sticky"), events(page, from));
        // The refused banner adds no view: the page view and one banner remain.
        assertEquals(2, content(page).getChildCount());
        // The shown banner's refresh finds no fill: it stays, and the page hears nothing of it.
        MaxAdViewAdListener sdk = ReflectionHelpers.getField(content(page).getChildAt(1), "listener");
        sdk.onAdLoadFailed("b1", new MaxError(204, "No fill"));
        page.idle();
        // Still three events: a failed refresh sends nothing to the page.
        assertEquals(3, events(page, from).size());
        assertBannerShown(page, MaxAdView.class);

        page.call("AppLovinPlugin.hideBanner", null, true);
        // hideBanner answers code 0 with no data once the banner is gone.
        assertTrue(page.lastScript().contains("onNativeResult(\"AppLovinPlugin.hideBanner\", 0, null)"));
        assertBannerHidden(page);
    }

    @Test
    public void appLovinRefusesWhatCannotRun() throws Exception {
        Page page = new Page();
        // Init gets only a rewarded id, so the interstitial and banner have no unit to load.
        page.call("AppLovinPlugin.init", "{\"rewarded\": \"r1\"}", false);
        int from = page.scripts().size();
        // The refusal is sent at once, so onAdAlreadyLoading comes before the first call's
        // onAdLoaded.
        twice(page, "AppLovinPlugin.cacheRewarded");
        page.call("AppLovinPlugin.cacheInterstitial", null, false);
        // Each cache attempt without a unit fails again; nothing is remembered between them.
        page.call("AppLovinPlugin.cacheInterstitial", null, false);
        page.call("AppLovinPlugin.show", "{\"name\": \"interstitial\"}", false);
        // The banner name sticky cannot be shown through show.
        page.call("AppLovinPlugin.show", "{\"name\": \"sticky\"}", false);
        page.call("AppLovinPlugin.show", "{\"name\": \"rewarded\"}", false);
        // A second show while the rewarded ad is on screen sends onAdAlreadyRunning.
        page.call("AppLovinPlugin.show", "{\"name\": \"rewarded\"}", false);
        page.call("AppLovinPlugin.showBanner", null, false);
        String p = "AppLovinPlugin.";
        assertEquals(List.of(p + "onAdAlreadyLoading rewarded", p + "onAdLoaded rewarded",
                p + "onAdLoadFailed interstitial", p + "onAdLoadFailed interstitial",
                p + "onAdDisplayFailed interstitial", p + "onAdDisplayFailed sticky",
                p + "onAdDisplayed rewarded", p + "onAdRevenuePaid rewarded", p + "onAdAlreadyRunning rewarded",
                p + "onAdLoadFailed sticky"), events(page, from));
        // The failed showBanner adds no view.
        assertEquals(1, content(page).getChildCount());
    }

    @Test
    public void yandexCachesAndShowsFullScreenAds() throws Exception {
        Page page = new Page();
        page.call("YandexAdsPlugin.init", IDS, true);
        assertTrue(page.lastScript().contains("onNativeResult(\"YandexAdsPlugin.init\", 0, null)"));
        int from = page.scripts().size();
        page.call("YandexAdsPlugin.cacheRewarded", null, false);
        page.call("YandexAdsPlugin.show", "{\"name\": \"rewarded\"}", false);
        assertEquals("com.yandex.mobile.ads.SHOW_AD", shadowOf(page.activity).getNextStartedActivity().getAction());
        page.leave();
        page.comeBack();
        page.call("YandexAdsPlugin.cacheInterstitial", null, false);
        page.call("YandexAdsPlugin.show", "{\"name\": \"interstitial\"}", false);
        page.leave();
        page.comeBack();
        // Yandex events come under YandexAppAds, not the plugin's name.
        String p = "YandexAppAds.";
        assertEquals(List.of(p + "onAdLoaded rewarded", p + "onAdShown rewarded", p + "onAdImpression rewarded",
                p + "onRewarded rewarded", p + "onAdDismissed rewarded",
                p + "onAdLoaded interstitial", p + "onAdShown interstitial", p + "onAdImpression interstitial",
                p + "onAdDismissed interstitial"), events(page, from));
        // The impression's data field is itself a JSON string and must be parsed a second time.
        JSONObject impression = new JSONObject(payload(page, p + "onAdImpression").getString("data"));
        assertEquals("i1", impression.getString("adUnitId"));
        assertEquals(0.004, impression.getDouble("revenueUSD"), 1e-9);
    }

    @Test
    public void yandexBannerAndDebugPanel() throws Exception {
        Page page = new Page();
        page.call("YandexAdsPlugin.init", IDS, true);
        int from = page.scripts().size();
        page.call("YandexAdsPlugin.showBanner", null, false);
        assertBannerShown(page, BannerAdView.class);
        // The banner reports a load and an impression, with no separate revenue event.
        assertEquals(List.of("YandexAppAds.onAdLoaded sticky", "YandexAppAds.onAdImpression sticky"), events(page, from));
        BannerAdEventListener sdk = ReflectionHelpers.getField(content(page).getChildAt(1), "listener");
        // An SDK load failure with code 4 stands for a refresh without fill.
        sdk.onAdFailedToLoad(new AdRequestError(4, "No fill"));
        page.idle();
        // Still two events: the failure does not reach the page.
        assertEquals(2, events(page, from).size());
        assertBannerShown(page, BannerAdView.class);
        page.call("YandexAdsPlugin.hideBanner", null, true);
        assertTrue(page.lastScript().contains("onNativeResult(\"YandexAdsPlugin.hideBanner\", 0, null)"));
        assertBannerHidden(page);

        page.call("YandexAdsPlugin.showDebugPanel", null, false);
        // The debug panel opens as an activity.
        assertEquals(MobileAds.ACTION_DEBUG_PANEL, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void yandexRefusesWhatCannotRun() throws Exception {
        Page page = new Page();
        // Only an interstitial id, so rewarded and banner loads fail.
        page.call("YandexAdsPlugin.init", "{\"interstitial\": \"i1\"}", false);
        int from = page.scripts().size();
        twice(page, "YandexAdsPlugin.cacheInterstitial");
        page.call("YandexAdsPlugin.cacheRewarded", null, false);
        page.call("YandexAdsPlugin.cacheRewarded", null, false);
        // Showing an ad that never loaded sends onAdFailedToShow.
        page.call("YandexAdsPlugin.show", "{\"name\": \"rewarded\"}", false);
        page.call("YandexAdsPlugin.show", "{\"name\": \"interstitial\"}", false);
        // The second show while the first runs sends onAdAlreadyRunning.
        page.call("YandexAdsPlugin.show", "{\"name\": \"interstitial\"}", false);
        page.call("YandexAdsPlugin.showBanner", null, false);
        String p = "YandexAppAds.";
        assertEquals(List.of(p + "onAdAlreadyLoading interstitial", p + "onAdLoaded interstitial",
                p + "onAdFailedToLoad rewarded", p + "onAdFailedToLoad rewarded", p + "onAdFailedToShow rewarded",
                p + "onAdShown interstitial", p + "onAdImpression interstitial", p + "onAdAlreadyRunning interstitial",
                p + "onAdFailedToLoad sticky"), events(page, from));
        // The failed banner adds no view.
        assertEquals(1, content(page).getChildCount());
    }

    @Test
    public void adMobCachesAndShowsFullScreenAds() throws Exception {
        Page page = new Page();
        // AdMob ids have the ca-app-pub form; no banner id is given.
        page.call("AdMobPlugin.init", "{\"rewarded\": \"ca-app-pub-1234567890123456/1234567890\", "
                + "\"interstitial\": \"ca-app-pub-1234567890123456/0987654321\"}", true);
        assertTrue(page.lastScript().contains("onNativeResult(\"AdMobPlugin.init\", 0, null)"));
        int from = page.scripts().size();
        page.call("AdMobPlugin.cacheRewarded", null, false);
        page.call("AdMobPlugin.show", "{\"name\": \"rewarded\"}", false);
        page.leave();
        // Staying away 30 seconds lets the rewarded ad earn its reward before it closes.
        page.waitFor(Duration.ofSeconds(30));
        page.comeBack();
        page.call("AdMobPlugin.cacheInterstitial", null, false);
        page.call("AdMobPlugin.show", "{\"name\": \"interstitial\"}", false);
        page.leave();
        page.comeBack();
        String p = "AdMobPlugin.";
        // Unlike the other networks, no revenue event is expected here.
        assertEquals(List.of(p + "onAdLoaded rewarded", p + "onAdDisplayed rewarded", p + "onUserRewarded rewarded",
                p + "onAdHidden rewarded", p + "onAdLoaded interstitial", p + "onAdDisplayed interstitial",
                p + "onAdHidden interstitial"), events(page, from));
    }

    @Test
    public void adMobRefusesWhatCannotRun() throws Exception {
        Page page = new Page();
        // Only a rewarded id, so each interstitial load fails.
        page.call("AdMobPlugin.init", "{\"rewarded\": \"ca-app-pub-1234567890123456/1234567890\"}", false);
        int from = page.scripts().size();
        twice(page, "AdMobPlugin.cacheRewarded");
        page.call("AdMobPlugin.cacheInterstitial", null, false);
        page.call("AdMobPlugin.cacheInterstitial", null, false);
        page.call("AdMobPlugin.show", "{\"name\": \"interstitial\"}", false);
        page.call("AdMobPlugin.show", "{\"name\": \"rewarded\"}", false);
        page.call("AdMobPlugin.show", "{\"name\": \"rewarded\"}", false);
        // Closed before the reward is earned; a shown ad must be cached again.
        page.leave();
        page.comeBack();
        page.call("AdMobPlugin.show", "{\"name\": \"rewarded\"}", false);
        String p = "AdMobPlugin.";
        // No onUserRewarded appears, since the ad was closed at once.
        assertEquals(List.of(p + "onAdAlreadyLoading rewarded", p + "onAdLoaded rewarded",
                p + "onAdLoadFailed interstitial", p + "onAdLoadFailed interstitial", p + "onAdDisplayFailed interstitial",
                p + "onAdDisplayed rewarded", p + "onAdAlreadyRunning rewarded", p + "onAdHidden rewarded",
                p + "onAdDisplayFailed rewarded"), events(page, from));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void gdprFormAnswerReachesAdjust() throws Exception {
        Page page = new Page();
        // The first request opens the form and gets no answer until the form returns.
        page.call("GDPRPlugin.askPermission", null, true);
        // A second request while the form is open fails; the consent as it stands still goes on.
        page.call("GDPRPlugin.askPermission", null, true);
        // The second request fails with code 1 while the form is open.
        assertTrue(page.lastScript().contains("onNativeResult(\"GDPRPlugin.askPermission\", 1, null)"));
        // Before the form is answered, the sharing record shows eea 1 with both signals refused.
        assertEquals("{\"eea\":\"1\",\"ad_personalization\":\"0\",\"ad_user_data\":\"0\"}", lastSharing().toString());

        // Purpose 3 refused: no ad personalization; purposes 1 and 7 given: ad user data.
        Intent form = page.answer(Activity.RESULT_OK, new Intent().putExtra("IABTCF_PurposeConsents", "1101111111"));
        // The answered screen is the consent form.
        assertEquals(UserMessagingPlatform.ACTION_CONSENT_FORM, form.getAction());
        // Answering the form resolves the first request with code 0.
        assertTrue(page.lastScript().contains("onNativeResult(\"GDPRPlugin.askPermission\", 0, null)"));
        assertEquals("{\"eea\":\"1\",\"ad_personalization\":\"0\",\"ad_user_data\":\"1\"}", lastSharing().toString());
    }

    @Test
    public void advertisingIdReachesThePage() throws Exception {
        Page page = new Page();
        // The id arrives asynchronously: up to 500 rounds of 10 ms, about 5 seconds, run the main
        // looper and stop once getIdfa is non-empty.
        for (int i = 0; i < 500 && page.activity.getIdfa().isEmpty(); i++) {
            Thread.sleep(10);
            page.idle();
        }
        page.call("AppActivityPlugin.getAppSettings", null, true);
        // The id must reach the settings as 36 characters of lowercase hex and dashes; the message
        // shows the script on failure.
        assertTrue(page.lastScript(), page.lastScript().matches(".*\"idfa\":\"[0-9a-f-]{36}\".*"));
    }
}
