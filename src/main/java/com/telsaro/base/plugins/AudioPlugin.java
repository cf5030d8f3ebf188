/*
 * Plays background music and short sound effects for a WebView's JavaScript, driven by JSON
 * batches of actions. sendBatch first purges finished sounds, then sends each action to fade,
 * playMusic, stopMusic, playSound or stopSound. Each sound URL gets its own MediaPlayer, and the
 * same SoundInfo is indexed both by URL and by player so that player callbacks can find it. Music
 * runs through a single MusicMediaPlayer whose level is musicVolume, which fade changes in steps
 * on the main-thread handler. Lifecycle calls set paused and release every player, and the start
 * or resume calls replay the last music URL at full volume.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends AndroidWebViewPlugin implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	private static final String TAG = AudioPlugin.class.getSimpleName();

	/**
	 * Cap on distinct sound URLs held at once, checked in playSound.
	 */
	private static final int POOL_SIZE = 10;

	/**
	 * Kept within 0 to 1 by setMusicVolume and applied to each new music player, so it carries
	 * over from one playMusic call to the next.
	 */
	private float musicVolume = 1f;
	private MusicMediaPlayer musicPlayer;
	private String musicUrl;
	/**
	 * Set by the lifecycle methods; while it is true, sendBatch and playSound do nothing.
	 */
	private volatile boolean paused = false;
	/**
	 * Both maps hold the same SoundInfo objects, and stopSound removes a sound from both.
	 */
	private ConcurrentHashMap<String, SoundInfo> urlSounds = new ConcurrentHashMap<>();
	private ConcurrentHashMap<MediaPlayer, SoundInfo> playerSounds = new ConcurrentHashMap<>();
	/**
	 * Bound to the main looper, so fade steps run on the UI thread.
	 */
	private Handler loopHandler;
	private Runnable fadeRunnable;
	/**
	 * True while fadeRunnable is posted; stopFade removes the callback only in that case.
	 */
	private boolean fading = false;

	/**
	 * Playback state for one sound URL; createTime is reset on each start so isFinished measures
	 * from the latest play.
	 */
	private class SoundInfo {
		String url;
		MediaPlayer player;
		boolean stopped;
		boolean loading;
		boolean released;
		Date createTime;

		SoundInfo() {
			createTime = new Date();
		}

		/**
		 * A sound counts as finished after 10 s regardless of state, after 1 s if it has no
		 * player, or 1 s past its duration, counting from its last start or creation. A failed
		 * getDuration leaves duration at 0, so it ends 1 s after that.
		 */
		boolean isFinished() {
			long elapsed = (new Date()).getTime() - createTime.getTime();
			if (stopped || released || elapsed >= 10000) {
				return true;
			}
			if (player == null) {
				return elapsed > 1000;
			}
			int duration = 0;
			try {
				duration = player.getDuration();
			} catch (Throwable e) {
				Log.d(TAG, "SoundInfo.isFinished duration error", e);
			}
			return elapsed > duration + 1000;
		}
	}

	public AudioPlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);
		loopHandler = new Handler(Looper.getMainLooper());
	}

	public synchronized void sendBatch(JsCallContext jsCB, JSONObject params) throws JSONException {
		// The purge runs before the paused check, so finished sounds are freed even while paused.
		clearFinishedSounds();

		if (paused) {
			return;
		}

		JSONArray batch = params.getJSONArray("batch");
		Log.d(TAG, "sendBatch " + batch);
		for (int i = 0; i < batch.length(); i++) {
			JSONObject action = batch.getJSONObject(i);
			String actionStr = action.getString("action");
			String url = action.has("url") ? action.getString("url") : "";

			// An unknown action string matches no case and is skipped.
			switch (actionStr) {
				case "fade":
					float duration = action.has("duration") ? (float) action.getDouble("duration") : 0.3f;
					float from = action.has("from") ? (float) action.getDouble("from") : 0.0f;
					float to = action.has("to") ? (float) action.getDouble("to") : 1.0f;
					fade(duration, from, to);
					break;
				case "playMusic":
					playMusic(url);
					break;
				case "stopMusic":
					stopMusic();
					break;
				case "playSound":
					playSound(url);
					break;
				case "stopSound":
					stopSound(url);
					break;
			}
		}
	}


	/**
	 * Clearing loading before calling playSound lets playSound start the player, because it skips
	 * sounds that are still loading.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		SoundInfo soundInfo = playerSounds.get(mp);
		if (soundInfo != null) {
			Log.d(TAG, "onPrepared sound - " + soundInfo.url);
			soundInfo.loading = false;
			playSound(soundInfo.url);
		}
	}

	/**
	 * Marking the sound stopped makes isFinished true, so the next sendBatch purge releases it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		SoundInfo soundInfo = playerSounds.get(mp);
		if (soundInfo != null) {
			soundInfo.stopped = true;
		}
	}

	synchronized public void fade(float duration, float from, float to) {
		Log.d(TAG, "fade - " + duration + "s - " + from + " -> " + to);
		// Cancels any running fade so only one fade runnable is posted at a time.
		stopFade();

		if (duration <= 0f) {
			setMusicVolume(to);
			return;
		}

		// Clamped before delta is computed, so the steps land inside 0 to 1.
		from = Math.max(0.0f, Math.min(1.0f, from));
		to = Math.max(0.0f, Math.min(1.0f, to));

		setMusicVolume(from);

		int steps = 30;
		// For the defaults (0.3 s, 0 to 1), delayTime = 0.3*1000/30 = 10 ms and delta = 1/30, so
		// volume reaches 1 after 30 steps. Truncation to long makes very short fades post with no
		// delay.
		long delayTime = (long) (duration * 1000f / steps);
		float delta = (to - from) / steps;
		final int[] trigger = {0};

		fading = true;

		fadeRunnable = () -> {
			// Volume moves relative to the current level, so a setMusicVolume call made mid-fade
			// shifts the end level. The runnable runs steps times before stopping.
			setMusicVolume(musicVolume + delta);

			if (++trigger[0] >= steps) {
				stopFade();
			} else {
				loopHandler.postDelayed(fadeRunnable, delayTime);
			}
		};

		loopHandler.postDelayed(fadeRunnable, delayTime);
	}

	/**
	 * The last fade step calls this itself, which sets fading back to false.
	 */
	synchronized private void stopFade() {
		Log.d(TAG, "stopFade");

		if (fading) {
			loopHandler.removeCallbacks(fadeRunnable);
			fading = false;
		}
	}

	synchronized private  void setMusicVolume(float volume) {
		Log.d(TAG, "setMusicVolume - " + volume);
		musicVolume = Math.max(0f, Math.min(1f, volume));
		if (musicPlayer != null) {
			musicPlayer.setVolume(musicVolume);
		}
	}

	synchronized public void playMusic(String musicUrl) {
		// stopMusic clears musicUrl, so a missing asset leaves no music playing and nothing for
		// resume to restart.
		stopMusic();
		Log.d(TAG, "playMusic - " + musicUrl);

		AssetFileDescriptor file = activity.openAssetFile(musicUrl);
		if (file == null) {
			return;
		}

		this.musicUrl = musicUrl;
		if (musicPlayer != null) {
			musicPlayer.release();
		}
		musicPlayer = new MusicMediaPlayer(this.musicUrl, file);
		// Set before start so new music begins at the current level, including a level reached
		// mid-fade.
		musicPlayer.setVolume(musicVolume);
		musicPlayer.start();
	}

	synchronized  public void stopMusic() {
		Log.d(TAG, "stopMusic");

		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		// Clearing the URL keeps resume from restarting music that was stopped on purpose.
		musicUrl = null;
	}

	/**
	 * Returns any existing entry for the URL whatever its state. A new entry starts as loading and
	 * is recorded in both maps; a missing asset returns null and records nothing.
	 */
	synchronized private SoundInfo loadSound(String url) {
		SoundInfo soundInfo = urlSounds.get(url);
		if (soundInfo == null) {
			AssetFileDescriptor file = activity.openAssetFile(url);
			if (file == null) {
				return null;
			}
			MediaPlayer player = createMediaPlayer();
			Utils.preparePlayer(player, file);
			player.setVolume(1f, 1f);

			Log.d(TAG, "load url - " + url);

			soundInfo = new SoundInfo();
			soundInfo.url = url;
			soundInfo.loading = true;
			soundInfo.player = player;

			urlSounds.put(url, soundInfo);
			playerSounds.put(player, soundInfo);
		}
		return soundInfo;
	}



	synchronized public void playSound(final String url) {
		// Once POOL_SIZE distinct URLs are held, a new URL is refused until the purge in sendBatch
		// frees entries.
		if (paused || (urlSounds.size() >= POOL_SIZE && !urlSounds.containsKey(url))) {
			return;
		}

		SoundInfo soundInfo = loadSound(url);

		if (soundInfo != null && !soundInfo.loading) {
			// Rewinding lets a sound that has already played start again from the beginning.
			soundInfo.player.seekTo(0);
			soundInfo.player.setVolume(1f, 1f);
			soundInfo.player.start();
			soundInfo.stopped = false;
			// Restarts the isFinished clock from this play.
			soundInfo.createTime = new Date();
		}
	}

	/**
	 * An unknown URL does nothing. Otherwise the entry leaves both maps, and the player is paused,
	 * reset and released.
	 */
	synchronized public void stopSound(String url) {
		SoundInfo soundInfo = urlSounds.get(url);
		urlSounds.remove(url);

		if (soundInfo != null && !soundInfo.stopped) {
			soundInfo.player.pause();
			soundInfo.stopped = true;
		}
		if (soundInfo != null && soundInfo.player != null) {
			soundInfo.player.reset();
			soundInfo.player.release();
			soundInfo.released = true;
			soundInfo.player.setOnPreparedListener(null);
			soundInfo.player.setOnCompletionListener(null);
			// After this, onPrepared and onCompletion no longer find the player, so late callbacks
			// are ignored.
			playerSounds.remove(soundInfo.player);
		}
	}

	synchronized private void release() {
		// Iterates over a copy because stopSound removes keys from urlSounds.
		for (String url : new ArrayList<>(urlSounds.keySet())) {
			stopSound(url);
		}
		// musicUrl is left as it is so that resume can restart the same music.
		playerSounds = new ConcurrentHashMap<>();
		urlSounds = new ConcurrentHashMap<>();

		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		stopFade();
	}

	synchronized private void resume() {
		// Resets the volume to 1, dropping any faded level before the music restarts.
		setMusicVolume(1f);
		if (musicUrl != null) {
			playMusic(musicUrl);
		}
	}

	/**
	 * onStop, onPause and onDestroy all pause and release; onStart and onResume both unpause and
	 * resume.
	 */
	synchronized public void onStop() {
		paused = true;
		release();
		Log.d(TAG, "onStop");
	}

	synchronized public void onStart() {
		paused = false;
		resume();
		Log.d(TAG, "onStart");
	}

	synchronized public void onPause() {
		paused = true;
		release();
		Log.d(TAG, "onPause");
	}

	synchronized public void onResume() {
		paused = false;
		resume();
		Log.d(TAG, "onResume");
	}

	synchronized public void onDestroy() {
		paused = true;
		release();
		Log.d(TAG, "onDestroy");
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer player =  new MediaPlayer();

		AudioAttributes attributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build();
		player.setAudioAttributes(attributes);
		// Registering this plugin routes preparation and completion events to the map lookups in
		// onPrepared and onCompletion.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		return player;
	}

	private void clearFinishedSounds() {
		// Copies the keys because stopSound removes entries during the loop.
		for (String url : new ArrayList<>(urlSounds.keySet())) {
			SoundInfo soundInfo = urlSounds.get(url);
			if (soundInfo == null || soundInfo.isFinished()) {
				stopSound(url);
			}
		}
	}
}
