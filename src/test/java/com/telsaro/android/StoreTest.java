/*
 * Drives the store, review, install-referrer and payment-widget plugins through a Page, which
 * sends named calls with JSON options and records every script the app sends back. Answers are
 * onNativeResult scripts whose second argument is a status; these tests expect 0 for success, 1
 * for a refusal, 2 for an unpaid sheet and 3 for a pending payment. Purchases need a connection
 * and loaded product details first. The buy helper opens the purchase sheet and answers it, and
 * the owned helper reads what the billing client keeps in shared preferences.
 */
package com.telsaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;

import org.cocos2dx.wordsoup.AppStart.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Common prefix of the plugin answers checked here; a test appends the method name and the
     * expected status, as in RESULT + "purchase\", 2, null)".
     */
    private static final String RESULT = "onNativeResult(\"PurchasesPlugin.";
    /**
     * Options for loadProducts: two consumable ids and one non-consumable id; the billing client
     * has no details for wordsoup.gone, so it is left out of the answer.
     */
    private static final String PRODUCTS = "{\"productIds\": \"wordsoup.hints_10,wordsoup.gone\", \"nonConsumableProductIds\": \"wordsoup.no_ads\"}";

    /**
     * Purchase, restore and token calls need this connection; connect reports through the
     * updateConnected event rather than a result.
     */
    private static Page connected() throws Exception {
        Page page = new Page();
        page.call("PurchasesPlugin.connect", "{}", false);
        return page;
    }

    /** Buys through the purchase sheet, paid in the given state (0: not paid); returns the page's answer. */
    private static String buy(Page page, String productId, int state) throws Exception {
        // Primes the billing client so the next sheet ends in this state; state 0 means unpaid, so
        // the sheet is answered as cancelled below.
        BillingClient.payNextPurchase(state);
        page.call("PurchasesPlugin.purchase", "{\"productId\": \"" + productId + "\"}", true);
        // Returns the intent the sheet was opened with, so the product it was started for can be
        // checked.
        Intent sheet = page.answer(state == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        assertEquals(productId, sheet.getStringExtra("productId"));
        return page.lastScript();
    }

    /**
     * A script without an orderId fails the test, with the whole script as the message.
     */
    private static String orderId(String script) {
        Matcher m = Pattern.compile("\"orderId\":\"([^\"]+)\"").matcher(script);
        assertTrue(script, m.find());
        return m.group(1);
    }

    /**
     * Counts the scripts that contain the text, not its occurrences, so a script that names it
     * twice counts once.
     */
    private static long count(Page page, String text) {
        return page.scripts().stream().filter(s -> s.contains(text)).count();
    }

    /**
     * Owned purchases are stored under "inapp" or "subs"; an empty string comes back when nothing
     * was stored, so a contains check then fails.
     */
    private static String owned(Page page, String type) {
        return page.activity.getSharedPreferences("com.android.billingclient.owned", Context.MODE_PRIVATE).getString(type, "");
    }

    @Test
    public void connectsAndLoadsProductsAndSubscriptions() throws Exception {
        Page page = connected();
        assertTrue(page.lastScript().contains("onNativeEvent(\"WebViewPayments.updateConnected\", {\"connected\":true})"));

        // Products come back in the order asked for, each with its price text, its amount in
        // micros (0.99 USD is 990000) and its currency code.
        page.call("PurchasesPlugin.loadProducts", PRODUCTS, true);
        String loaded = page.lastScript();
        assertTrue(loaded, loaded.contains(RESULT + "loadProducts\", 0, {\"products\":[{\"title\":\"10 hints (Wordsoup)\",\"description\":\"Ten hints to use on any puzzle.\",\"productId\":\"wordsoup.hints_10\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"},"));
        assertTrue(loaded.contains("\"productId\":\"wordsoup.no_ads\",\"price\":\"$2.99\""));
        assertFalse(loaded.contains("wordsoup.gone"));

        // The paid phase after the trial is the price shown; an in-app id is no subscription.
        page.call("PurchasesPlugin.loadSubscriptions", "{\"productIds\": \"wordsoup.premium_monthly,wordsoup.hints_10\"}", true);
        loaded = page.lastScript();
        // 4.99 USD is 4990000 micros; the closing brackets show the subscription is the only entry
        // in the list.
        assertTrue(loaded, loaded.contains("\"productId\":\"wordsoup.premium_monthly\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}]}"));
        assertFalse(loaded.contains("hints_10"));
    }

    @Test
    public void purchaseUnpaidPaidPendingAndAlreadyOwned() throws Exception {
        Page page = connected();
        // Without loaded details, purchase would answer 1 and open no sheet.
        page.call("PurchasesPlugin.loadProducts", PRODUCTS, true);

        assertTrue(buy(page, "wordsoup.hints_10", 0).contains(RESULT + "purchase\", 2, null)"));
        String paid = buy(page, "wordsoup.hints_10", Purchase.PurchaseState.PURCHASED);
        assertTrue(paid, paid.contains(RESULT + "purchase\", 0, {\"purchase\":{\"title\":\"10 hints (Wordsoup)\""));
        // The orderId is taken from the same script, so this checks that the receipt follows
        // purchaseState 1, the PURCHASED state.
        assertTrue(paid.contains("\"purchaseState\":1,\"receipt\":{\"orderId\":\"" + orderId(paid) + "\""));
        String pending = buy(page, "wordsoup.no_ads", Purchase.PurchaseState.PENDING);
        assertTrue(pending, pending.contains(RESULT + "purchase\", 3, {\"purchase\":{\"title\":\"No ads (Wordsoup)\""));

        // Owned already: no sheet; the page is asked to restore it.
        page.call("PurchasesPlugin.purchase", "{\"productId\": \"wordsoup.hints_10\"}", true);
        // hints_10 was paid but never consumed, so it is still owned, and a second buy is refused.
        assertTrue(page.lastScript().contains(RESULT + "purchase\", 1, null)"));
        // Exactly one requestRestore event: none of the earlier buys raised one.
        assertEquals(1, count(page, "onNativeEvent(\"WebViewPayments.requestRestore\", null)"));
        assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void subscriptionTokensAndOwnedSubscriptionAcknowledged() throws Exception {
        Page page = connected();
        page.call("PurchasesPlugin.loadSubscriptions", "{\"productIds\": \"wordsoup.premium_monthly\"}", true);
        String paid = buy(page, "wordsoup.premium_monthly", Purchase.PurchaseState.PURCHASED);
        assertTrue(paid, paid.contains(RESULT + "purchase\", 0, {\"purchase\":{\"title\":\"Premium (Wordsoup)\""));

        page.call("PurchasesPlugin.loadSubscriptionsTokens", null, true);
        // If the pattern does not match, replaceAll leaves the whole stored text, and the next
        // check fails.
        String token = owned(page, "subs").replaceAll(".*\"purchaseToken\":\"([^\"]+)\".*", "$1");
        assertTrue(page.lastScript(), page.lastScript().contains(RESULT + "loadSubscriptionsTokens\", 0, {\"purchases\":[{\"purchaseToken\":\"" + token
                + "\",\"productId\":\"wordsoup.premium_monthly\",\"packageName\":\"org.cocos2dx.wordsoup\"}]})"));

        // A paid subscription is stored unacknowledged; buying it again while it is owned
        // acknowledges it and, unlike an owned in-app product, asks for no restore.
        assertTrue(owned(page, "subs").contains("\"acknowledged\":false"));
        page.call("PurchasesPlugin.purchase", "{\"productId\": \"wordsoup.premium_monthly\"}", true);
        assertTrue(page.lastScript().contains(RESULT + "purchase\", 1, null)"));
        assertTrue(owned(page, "subs").contains("\"acknowledged\":true"));
        assertEquals(0, count(page, "requestRestore"));
    }

    @Test
    public void restoreGivesOneUnconsumedPurchaseAndConsumeUsesIt() throws Exception {
        Page page = connected();
        page.call("PurchasesPlugin.loadProducts", PRODUCTS, true);
        String hints = orderId(buy(page, "wordsoup.hints_10", Purchase.PurchaseState.PURCHASED));
        String noAds = orderId(buy(page, "wordsoup.no_ads", Purchase.PurchaseState.PURCHASED));

        // Two unconsumed purchases are owned, yet restore answers only once, with the one bought
        // first.
        page.call("PurchasesPlugin.restore", null, true);
        assertEquals(1, count(page, RESULT + "restore\""));
        assertTrue(page.lastScript(), page.lastScript().contains(RESULT + "restore\", 0, {\"purchase\":{\"title\":\"10 hints (Wordsoup)\""));
        assertTrue(page.lastScript().contains(hints));

        // A consumable is consumed (gone), a non-consumable acknowledged (kept).
        page.call("PurchasesPlugin.consumePurchase", "{\"orderId\": \"" + hints + "\", \"productId\": \"wordsoup.hints_10\"}", false);
        assertFalse(owned(page, "inapp").contains(hints));
        page.call("PurchasesPlugin.restore", null, true);
        assertTrue(page.lastScript(), page.lastScript().contains(RESULT + "restore\", 0, {\"purchase\":{\"title\":\"No ads (Wordsoup)\""));
        page.call("PurchasesPlugin.consumePurchase", "{\"orderId\": \"" + noAds + "\", \"productId\": \"wordsoup.no_ads\"}", false);
        assertTrue(owned(page, "inapp"), owned(page, "inapp").contains("\"acknowledged\":true"));
        assertTrue(owned(page, "inapp").contains(noAds));

        // After an acknowledge, restore still gives the next unconsumed purchase.
        String again = orderId(buy(page, "wordsoup.hints_10", Purchase.PurchaseState.PURCHASED));
        // no_ads is acknowledged but still owned; restore skips it and gives the newly bought
        // hints.
        page.call("PurchasesPlugin.restore", null, true);
        assertTrue(page.lastScript(), page.lastScript().contains(RESULT + "restore\", 0, {\"purchase\":{\"title\":\"10 hints (Wordsoup)\""));
        assertTrue(page.lastScript().contains(again));
    }

    @Test
    public void refusalsWhenNotConnectedOrNotLoaded() throws Exception {
        Page page = new Page();
        // Never connected: purchase and the token call are refused with 1, while restore sends no
        // answer at all.
        page.call("PurchasesPlugin.purchase", "{\"productId\": \"wordsoup.hints_10\"}", true);
        assertTrue(page.lastScript().contains(RESULT + "purchase\", 1, null)"));
        page.call("PurchasesPlugin.loadSubscriptionsTokens", null, true);
        assertTrue(page.lastScript().contains(RESULT + "loadSubscriptionsTokens\", 1, null)"));
        page.call("PurchasesPlugin.restore", null, true);
        assertEquals(0, count(page, RESULT + "restore"));

        // Connected, but the product's details were never loaded.
        page.call("PurchasesPlugin.connect", "{}", false);
        page.call("PurchasesPlugin.purchase", "{\"productId\": \"wordsoup.hints_10\"}", true);
        // Both refusals are counted, the one before connect and this one.
        assertEquals(2, count(page, RESULT + "purchase\", 1, null)"));
        assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void reviewIsAnsweredWhenItsSheetCloses() throws Exception {
        Page page = new Page();
        // The call waits for the review sheet, so nothing is answered while the sheet is open.
        page.call("ReviewPlugin.requestReview", null, true);
        assertEquals(0, count(page, "ReviewPlugin.requestReview"));
        // Closing the sheet answers with status 0, even when it closes as cancelled.
        page.answer(Activity.RESULT_CANCELED, null);
        assertTrue(page.lastScript().contains("onNativeResult(\"ReviewPlugin.requestReview\", 0, null)"));
    }

    @Test
    public void installReferrerOnlyWhenRecorded() throws Exception {
        Page page = new Page();
        // Until a referrer is recorded the call is refused with 1; after that the recorded text
        // comes back unchanged.
        page.call("AdvertisingPlugin.getInstallReferrer", null, true);
        assertTrue(page.lastScript().contains("onNativeResult(\"AdvertisingPlugin.getInstallReferrer\", 1, null)"));
        InstallReferrerClient.recordInstallReferrer(page.activity, "utm_source=store&utm_campaign=spring");
        page.call("AdvertisingPlugin.getInstallReferrer", null, true);
        assertTrue(page.lastScript().contains("onNativeResult(\"AdvertisingPlugin.getInstallReferrer\", 0, {\"referrer\":\"utm_source=store&utm_campaign=spring\"})"));
    }

    @Test
    public void yooKassaWidgetClosedOnceOnReturn() throws Exception {
        Page page = new Page();
        // A round trip before any widget is open must raise no widgetClosed event.
        page.leave();
        page.comeBack();
        String url = "https://yookassa.ru/checkout/widget?token=ct-1";
        page.call("YooKassaPlugin.openWidget", "{\"widgetUrl\": \"" + url + "\"}", false);
        Intent tab = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        assertEquals(0, count(page, "YooKassaPayments.widgetClosed"));

        // Two round trips raise the event only once, so the return after the first does not repeat
        // it.
        page.leave();
        page.comeBack();
        page.leave();
        page.comeBack();
        assertEquals(1, count(page, "onNativeEvent(\"YooKassaPayments.widgetClosed\", null)"));
    }
}
