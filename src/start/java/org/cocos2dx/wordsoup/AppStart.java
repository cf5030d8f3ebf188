/*
 * Runs one JUnit test, Session, from a plain main method and turns its outcome into the process
 * exit code. Page builds the activity under Robolectric, finds the AndroidNative bridge object on
 * the web view, and drives the main looper by hand; every action ends with idle() so posted work
 * runs before output is read. Session reads commands from standard input and maps each one to a
 * Page action. After each command it prints the scripts and started screens not yet printed, and
 * it stops once the activity is finishing.
 */
package org.cocos2dx.wordsoup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.telsaro.base.plugins.AndroidNativePlugin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs WordsoupAppActivity in Robolectric and plays the page's part. Each line of
 * standard input is a bridge call "Plugin.method {json}" or one of the words that a person
 * would do: leave, return, back, wait SECONDS, answer ok|cancel [key=value ...] (the last screen
 * opened for a result), tap (the last notification). Every script the app sends is printed.
 */
public class AppStart {

    public static void main(String[] args) {
        // Running through JUnit lets the Robolectric runner set up its sandbox. Failure traces go
        // to standard error, and the exit code is 1 unless every test passed.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The app as a device runs it, with the page's side of the bridge.
     */
    public static class Page {
        public final ActivityController<WordsoupAppActivity> controller;
        public final WordsoupAppActivity activity;
        public final WebView webView;
        private final AndroidNativePlugin bridge;
        /**
         * Count of scripts already printed, so printNew prints each script only once.
         */
        private int printed = 0;

        public Page() {
            // The device's part: alarms fire when their time comes, media files play for a second.
            ShadowAlarmManager.setAutoSchedule(true);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // setup() takes the activity through create, start and resume; the web view and its
            // bridge exist only after this.
            controller = Robolectric.buildActivity(WordsoupAppActivity.class).setup();
            activity = controller.get();
            webView = activity.findViewById(R.id.webview);
            // The object the activity registered under the name AndroidNative, cast so calls can
            // go straight to callNative as the page's script would.
            bridge = (AndroidNativePlugin) shadowOf(webView).getJavascriptInterface("AndroidNative");
            idle();
        }

        /** Calls the bridge as the page does, e.g. call("AudioPlugin.sendBatch", "{...}", true). */
        public void call(String name, String options, boolean callback) throws Exception {
            String json = options == null ? "{}" : options;
            // Puts the _hasOptions and _hasCallback flags first in the JSON, leaving out the comma
            // for an empty object. For example, null options with a callback give {"_hasOptions":
            // false, "_hasCallback": true}.
            json = json.replaceFirst("\\{", "{\"_hasOptions\": " + (options != null) + ", \"_hasCallback\": " + callback + (json.trim().equals("{}") ? "" : ", "));
            bridge.callNative(name, json);
            idle();
        }

        public void idle() {
            // Runs the tasks queued on the main looper that are due now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }

        public void waitFor(Duration duration) {
            // Advances the main looper's clock by the duration, running the tasks that come due
            // along the way.
            shadowOf(Looper.getMainLooper()).idleFor(duration);
        }

        public void leave() {
            // Pause, then stop, as when the app goes to the background; comeBack reverses this
            // with restart and resume.
            controller.pause().stop();
            idle();
        }

        public void comeBack() {
            controller.restart().resume();
            idle();
        }

        public void back() {
            // Both a down and an up event are sent, as a real key press produces.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
        }

        /** Answers the last screen that the app opened for a result. */
        public Intent answer(int resultCode, Intent data) {
            // Takes the next pending request off Robolectric's queue. With none waiting it returns
            // null, the following line throws, and Session prints the error.
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(screen.intent, resultCode, data);
            idle();
            return screen.intent;
        }

        /** Taps the last notification shown, as the system delivers its intent. */
        public void tap() {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            // The notification's PendingIntent is read back through its shadow and delivered with
            // newIntent. With no notification shown, get(-1) throws and Session prints the error.
            Intent intent = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
            controller.newIntent(intent);
            idle();
        }

        /** Every script sent to the page so far, oldest first. */
        public List<String> scripts() {
            // The web view's shadow is cast to PageWebView, which supplies the list of scripts it
            // received.
            return ((PageWebView) Shadow.extract(webView)).getScripts();
        }

        public String lastScript() {
            List<String> scripts = scripts();
            return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
        }

        void printNew() {
            List<String> scripts = scripts();
            for (; printed < scripts.size(); printed++) {
                System.out.println("js: " + scripts.get(printed));
            }
            Intent opened;
            // getNextStartedActivity removes each recorded start, so every opened screen is
            // printed once, as a single line built by toUri(0).
            while ((opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("opened: " + opened.toUri(0));
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Page page = new Page();
            // Prints the URL loaded into the web view during setup, before any command is read.
            System.out.println("page: " + shadowOf(page.webView).getLastLoadedUrl());
            page.printNew();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // Splits off the first word only and keeps the rest of the line whole. For
                // example, AdMobPlugin.show {"name": "rewarded"} gives the call name and the JSON.
                String[] words = line.trim().split("\\s+", 2);
                try {
                    switch (words[0]) {
                        case "":
                            // A blank line skips printNew and the finishing check as well.
                            continue;
                        case "leave":
                            page.leave();
                            break;
                        case "return":
                            page.comeBack();
                            break;
                        case "back":
                            page.back();
                            break;
                        case "wait":
                            // Seconds may be fractional: wait 1.5 advances the clock by 1500 ms. A
                            // missing number throws and is printed as an error.
                            page.waitFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                            break;
                        case "answer":
                            page.answer(answerCode(words), answerData(words));
                            break;
                        case "tap":
                            page.tap();
                            break;
                        default:
                            // Any other first word is taken as a bridge call name, always with a
                            // callback requested. With no JSON after the name, the options count
                            // as absent.
                            page.call(words[0], words.length > 1 ? words[1] : null, true);
                    }
                } catch (Exception e) {
                    // An error from a command is printed, and the session goes on with the next
                    // line.
                    System.out.println("error: " + e);
                }
                page.printNew();
                // Stops reading input once the activity is finishing, after printing what that
                // last command produced.
                if (page.activity.isFinishing()) {
                    System.out.println("closed");
                    return;
                }
            }
        }

        private static int answerCode(String[] words) {
            // Any argument that starts with ok gives RESULT_OK; anything else, or no argument,
            // gives RESULT_CANCELED.
            return words.length > 1 && words[1].startsWith("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        }

        private static Intent answerData(String[] words) {
            Intent data = new Intent();
            String[] parts = words.length > 1 ? words[1].split("\\s+") : new String[0];
            // Starts at 1 to skip the ok or cancel word. Each key=value becomes a string extra,
            // and a bare key gets an empty string; for example, answer ok code=7 name gives code
            // "7" and name "".
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                data.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
            }
            return data;
        }
    }
}
