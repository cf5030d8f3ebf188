/*
 * Tests the base plugins that a Page reaches through the bridge: app settings, console history,
 * local storage, audio batches, notification permission and local notifications. The answer helper
 * takes a call's result from the last onNativeResult script. Audio state is read by reflection
 * from the activity's audio field: its music player, and its map of sounds keyed by URL. These
 * players are checked through Robolectric's media player shadow. Fades, finished sounds and due
 * notifications are advanced with page.waitFor, and the permission and launch flows are answered
 * through activity results and intents.
 */
package com.telsaro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.cocos2dx.wordsoup.AppStart.Page;
import org.cocos2dx.wordsoup.PageWebView;
import org.cocos2dx.wordsoup.R;
import org.cocos2dx.wordsoup.WordsoupAppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import com.telsaro.base.plugins.AndroidNativePlugin;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BasePluginsTest {

    /** The JSON answer of the last call to method, which must have succeeded. */
    private static JSONObject answer(Page page, String method) throws Exception {
        // The script must end with "); }" after the JSON, so the text between head and that last
        // ending is parsed; for example, onNativeResult("M", 0, {"a":1}); } yields {"a":1}. A null
        // answer does not parse as an object, so it fails.
        String script = page.lastScript(), head = "onNativeResult(\"" + method + "\", 0, ";
        assertTrue(script, script.contains(head));
        return new JSONObject(script.substring(script.indexOf(head) + head.length(), script.lastIndexOf("); }")));
    }

    @Test
    public void getAppSettingsAndCloseApplication() throws Exception {
        Page page = new Page();
        page.call("AppActivityPlugin.getAppSettings", null, true);
        JSONObject settings = answer(page, "AppActivityPlugin.getAppSettings");
        assertEquals("1.457.7", settings.getString("version"));
        assertEquals("android", settings.getString("source"));
        assertFalse(settings.getBoolean("debugMode"));
        assertTrue(settings.getBoolean("audioPluginAvailable"));
        // The idfa must match what the activity itself reports.
        assertEquals(page.activity.getIdfa(), settings.getString("idfa"));

        // closeApplication is sent without waiting for an answer, and it finishes the activity.
        page.call("AppActivityPlugin.closeApplication", null, false);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void getLastConsoleMessagesGivesTheNewestFifteenCut() throws Exception {
        Page page = new Page();
        // The messages are m0 to m18 plus one of 1500 characters. Only the newest fifteen are
        // kept, so m0 to m4 drop out, and the long one is cut to 1000 characters plus three dots.
        for (int i = 0; i < 20; i++) {
            String text = i == 19 ? "x".repeat(1500) : "m" + i;
            // Each message goes straight to the WebView's chrome client, the same route the page's
            // console uses.
            shadowOf(page.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(text, "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        }
        page.call("ConsolePlugin.getLastConsoleMessages", null, true);
        String messages = answer(page, "ConsolePlugin.getLastConsoleMessages").getJSONArray("messages").join(",");
        assertEquals("\"m5\",\"m6\",\"m7\",\"m8\",\"m9\",\"m10\",\"m11\",\"m12\",\"m13\",\"m14\",\"m15\",\"m16\",\"m17\",\"m18\",\"" + "x".repeat(1000) + "...\"", messages);
    }

    @Test
    public void localStorageKeepsItsEntriesAcrossARestart() throws Exception {
        Page page = new Page();
        // level is written twice, so only 4 survives; name has no value and is stored as the text
        // undefined; coins is removed again, leaving two entries.
        page.call("LocalStoragePlugin.setItem", "{\"key\": \"level\", \"value\": \"3\"}", false);
        page.call("LocalStoragePlugin.setItem", "{\"key\": \"level\", \"value\": \"4\"}", false);
        page.call("LocalStoragePlugin.setItem", "{\"key\": \"coins\", \"value\": \"90\"}", false);
        page.call("LocalStoragePlugin.setItem", "{\"key\": \"name\"}", false);
        page.call("LocalStoragePlugin.removeItem", "{\"key\": \"coins\"}", false);
        // The entries are read back by a new activity after this one is destroyed, so they must be
        // persisted, not held in memory.
        page.controller.pause().stop().destroy();

        Page next = new Page();
        next.call("LocalStoragePlugin.initialize", null, true);
        JSONObject data = answer(next, "LocalStoragePlugin.initialize").getJSONObject("data");
        assertEquals(2, data.length());
        assertEquals("4", data.getString("level"));
        assertEquals("undefined", data.getString("name"));

        next.call("LocalStoragePlugin.clear", null, false);
        next.call("LocalStoragePlugin.initialize", null, true);
        // After clear, initialize answers an empty data object.
        assertEquals(0, answer(next, "LocalStoragePlugin.initialize").getJSONObject("data").length());
    }

    // The game's sounds are not in the repo: any asset that AssetManager.openFd can open plays (the
    // host's media info). res/adjust.json is stored uncompressed; the others are the framework's assets.
    private static final String MUSIC = "res/adjust.json";
    /**
     * Eleven paths, one more than the ten sounds allowed at once, so the last path tests the
     * refusal.
     */
    private static final String[] SOUNDS = {"images/android-logo-mask.png", "images/android-logo-shine.png",
            "images/clock_font.png", "images/progress_font.png", "webkit/android-weberror.png",
            "geoid_map/expiration-distance-params.pb", "geoid_map/expiration-distance-disk-tile-1.pb",
            "geoid_map/expiration-distance-disk-tile-3.pb", "geoid_map/expiration-distance-disk-tile-5.pb",
            "geoid_map/expiration-distance-disk-tile-7.pb", "geoid_map/expiration-distance-disk-tile-9.pb"};

    /**
     * Sends every action in one sendBatch call, without waiting for an answer.
     */
    private static void audio(Page page, String... actions) throws Exception {
        page.call("AudioPlugin.sendBatch", "{\"batch\": [" + String.join(",", actions) + "]}", false);
    }

    private static String play(String what, String url) {
        return "{\"action\": \"play" + what + "\", \"url\": \"" + url + "\"}";
    }

    /**
     * Returns null once stopMusic has cleared the musicPlayer field.
     */
    private static MediaPlayer music(Page page) {
        Object music = getField(getField(page.activity, "audio"), "musicPlayer");
        return music == null ? null : getField(music, "player");
    }

    private static Map<String, Object> sounds(Page page) {
        return getField(getField(page.activity, "audio"), "urlSounds");
    }

    private static MediaPlayer sound(Page page, String url) {
        return getField(sounds(page).get(url), "player");
    }

    @Test
    public void sendBatchPlaysAndStopsMusicAndSounds() throws Exception {
        Page page = new Page();
        // The music loops, and each sound gets a player of its own.
        audio(page, play("Music", MUSIC), play("Sound", SOUNDS[0]));
        MediaPlayer music = music(page), sound = sound(page, SOUNDS[0]);
        assertEquals(State.STARTED, shadowOf(music).getState());
        assertTrue(music.isLooping());
        assertEquals(State.STARTED, shadowOf(sound).getState());

        // The one-second fade sets the start volume 0.2 at once. At 500 ms the volume is about 0.2
        // plus 0.6 times 0.5, which is 0.5, and after the full second it rests at 0.8.
        audio(page, "{\"action\": \"fade\", \"duration\": 1, \"from\": 0.2, \"to\": 0.8}");
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0.001f);
        page.waitFor(Duration.ofMillis(500));
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0.05f);
        page.waitFor(Duration.ofSeconds(1));
        assertEquals(0.8f, shadowOf(music).getLeftVolume(), 0.001f);

        // Stopping releases both players (State.END) and clears the music player.
        audio(page, "{\"action\": \"stopSound\", \"url\": \"" + SOUNDS[0] + "\"}", "{\"action\": \"stopMusic\"}");
        assertEquals(State.END, shadowOf(sound).getState());
        assertEquals(State.END, shadowOf(music).getState());
        assertNull(music(page));
    }

    @Test
    public void audioStopsWhenTheAppIsLeftAndMusicComesBack() throws Exception {
        Page page = new Page();
        // A zero-length fade sets the music volume to 0.3 at once.
        audio(page, play("Music", MUSIC), "{\"action\": \"fade\", \"duration\": 0, \"to\": 0.3}", play("Sound", SOUNDS[0]));
        MediaPlayer music = music(page), sound = sound(page, SOUNDS[0]);
        // Leaving releases the music and the sounds; a sound asked for while away is neither
        // played nor kept.
        page.leave();
        assertEquals(State.END, shadowOf(music).getState());
        assertEquals(State.END, shadowOf(sound).getState());
        audio(page, play("Sound", SOUNDS[1]));
        assertTrue(sounds(page).isEmpty());

        // Returning starts the music on a new player at full volume 1, not the faded 0.3, and the
        // sounds stay gone.
        page.comeBack();
        assertEquals(State.STARTED, shadowOf(music(page)).getState());
        assertEquals(1f, shadowOf(music(page)).getLeftVolume(), 0f);
        assertTrue(sounds(page).isEmpty());
    }

    @Test
    public void tenSoundsPlayAtOnceAndMoreAreRefused() throws Exception {
        Page page = new Page();
        // missing.mp3 goes first. It cannot be opened and takes no place, so the next ten sounds
        // fill all ten places and the eleventh is refused.
        String[] batch = new String[SOUNDS.length + 1];
        batch[0] = play("Sound", "missing.mp3");
        for (int i = 0; i < SOUNDS.length; i++) {
            batch[i + 1] = play("Sound", SOUNDS[i]);
        }
        audio(page, batch);
        assertEquals(10, sounds(page).size());
        assertFalse(sounds(page).containsKey(SOUNDS[10]));
        for (int i = 0; i < 10; i++) {
            assertEquals(SOUNDS[i], State.STARTED, shadowOf(sound(page, SOUNDS[i])).getState());
        }

        // Finished sounds free their places.
        page.waitFor(Duration.ofMillis(1100));
        audio(page, play("Sound", SOUNDS[10]));
        assertEquals(State.STARTED, shadowOf(sound(page, SOUNDS[10])).getState());
    }

    private static NotificationManager notifications(Activity activity) {
        return activity.getSystemService(NotificationManager.class);
    }

    /**
     * timeout is the delay in milliseconds: a push with 2000 is absent at 1900 ms and shown by
     * 2100 ms.
     */
    private static String push(int id, String code, int timeout) {
        return "{\"id\": " + id + ", \"code\": \"" + code + "\", \"title\": \"Soup\", \"message\": \"Come back\", \"timeout\": " + timeout + "}";
    }

    @Test
    public void askPermissionsAnswersAfterTheRequest() throws Exception {
        Page page = new Page();
        // With withRequest the answer waits for the permission result, so no script for this call
        // exists yet.
        page.call("LocalPushesPlugin.askPermissions", "{\"withRequest\": true}", true);
        assertFalse(page.scripts().stream().anyMatch(s -> s.contains("LocalPushesPlugin.askPermissions")));
        String[] asked = shadowOf(page.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);

        shadowOf(page.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result comes back as an activity result carrying the permission names and
        // grant codes, and the plugin turns it into permitted true.
        page.answer(Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(answer(page, "LocalPushesPlugin.askPermissions").getBoolean("permitted"));

        // Granted already: no new request; without a request: the setting as it is.
        page.call("LocalPushesPlugin.askPermissions", "{\"withRequest\": true}", true);
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
        assertTrue(answer(page, "LocalPushesPlugin.askPermissions").getBoolean("permitted"));
        // Without withRequest the answer follows the notification setting, which is switched off
        // here.
        shadowOf(notifications(page.activity)).setNotificationsEnabled(false);
        page.call("LocalPushesPlugin.askPermissions", "{}", true);
        assertFalse(answer(page, "LocalPushesPlugin.askPermissions").getBoolean("permitted"));
    }

    @Test
    public void sendPushShowsTheNotificationWhenDue() throws Exception {
        Page page = new Page();
        page.call("LocalPushesPlugin.sendPush", push(7, "daily", 2000), false);
        page.waitFor(Duration.ofMillis(1900));
        assertEquals(0, shadowOf(notifications(page.activity)).size());
        page.waitFor(Duration.ofMillis(200));
        Notification shown = shadowOf(notifications(page.activity)).getNotification(7);
        assertEquals("Soup", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelPushAndAPushWithTheSameIdReplaceIt() throws Exception {
        Page page = new Page();
        page.call("LocalPushesPlugin.sendPush", push(7, "daily", 2000), false);
        page.call("LocalPushesPlugin.sendPush", push(8, "bonus", 2000), false);
        // This second push with id 8 replaces the first one, moving its time to 5000 ms. With id 7
        // cancelled, nothing shows by 3 s, and only this push is shown by 6 s.
        page.call("LocalPushesPlugin.sendPush", push(8, "gift", 5000), false);
        page.call("LocalPushesPlugin.cancelPush", "{\"id\": 7, \"code\": \"daily\"}", false);
        page.waitFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(notifications(page.activity)).size());
        page.waitFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(notifications(page.activity)).size());

        // A push with only an id cannot be scheduled and is reported as an onNativeException
        // script.
        page.call("LocalPushesPlugin.sendPush", "{\"id\": 9}", false);
        assertTrue(page.lastScript().contains("onNativeException(\"Error schedule notification"));
    }

    @Test
    public void aTapRaisesClickEventWithItsCode() throws Exception {
        Page page = new Page();
        page.call("LocalPushesPlugin.sendPush", push(7, "daily", 1000), false);
        page.call("LocalPushesPlugin.sendPush", push(8, "bonus", 2000), false);
        page.waitFor(Duration.ofSeconds(3));
        // The tap's saved intent resolves to the game activity; delivering it as a new intent
        // raises clickEvent with push 7's code.
        Intent tapped = shadowOf(shadowOf(notifications(page.activity)).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(WordsoupAppActivity.class.getName(), page.activity.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        page.controller.newIntent(tapped);
        page.idle();
        assertTrue(page.lastScript().contains("onNativeEvent(\"LocalPushes.clickEvent\", {\"code\":\"daily\"})"));
        // page.tap gives the bonus code, so each notification keeps its own code.
        page.tap();
        assertTrue(page.lastScript().contains("onNativeEvent(\"LocalPushes.clickEvent\", {\"code\":\"bonus\"})"));
    }

    @Test
    public void aTapThatLaunchesTheAppIsReportedAfterAskPermissions() throws Exception {
        // A launch as if from a notification, with push_code in the intent; the bridge is driven
        // directly through its AndroidNative interface rather than through a Page.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("telsaro://wordsoup")).putExtra("push_code", "daily");
        WebView webView = Robolectric.buildActivity(WordsoupAppActivity.class, launch).setup().get().findViewById(R.id.webview);
        AndroidNativePlugin bridge = (AndroidNativePlugin) shadowOf(webView).getJavascriptInterface("AndroidNative");
        // PageWebView keeps every evaluated script, so order can be checked by position.
        List<String> scripts = ((PageWebView) Shadow.extract(webView)).getScripts();
        // None before the first askPermissions and exactly one before the second, so the launch
        // tap is held until the page first asks.
        for (int i = 0; i < 2; i++) {
            assertEquals(i, scripts.stream().filter(s -> s.contains("LocalPushes.clickEvent")).count());
            // The options carry the _hasOptions and _hasCallback flags; idling the main looper
            // lets the resulting scripts be recorded before the next count.
            bridge.callNative("LocalPushesPlugin.askPermissions", "{\"_hasOptions\": true, \"_hasCallback\": true}");
            shadowOf(Looper.getMainLooper()).idle();
        }
        String click = "onNativeEvent(\"LocalPushes.clickEvent\", {\"code\":\"daily\"})";
        // The first call's answer comes just before the click event, and only one script follows
        // the event, so the second call does not repeat it.
        assertTrue(scripts.get(scripts.size() - 3).contains("LocalPushesPlugin.askPermissions\", 0,"));
        assertTrue(scripts.get(scripts.size() - 2).contains(click));
    }
}
