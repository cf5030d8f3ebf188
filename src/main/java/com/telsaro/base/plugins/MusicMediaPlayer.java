/*
 * Wraps one MediaPlayer from construction until release(). The prepared, started and released
 * flags, guarded by the object's lock, decide whether onPrepared or start() is the one that calls
 * player.start(). Once released, the player is not touched again.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import com.telsaro.base.Utils;

/**
 * Plays one music track over and over. The track is prepared in the background, so start() may
 * come before it is ready; it then starts once prepared.
 */
public class MusicMediaPlayer implements MediaPlayer.OnPreparedListener {
	private static final String TAG = MusicMediaPlayer.class.getSimpleName();

	private final String url;
	private final MediaPlayer player = new MediaPlayer();
	private boolean prepared = false;
	private boolean started = false;
	private boolean released = false;

	public MusicMediaPlayer(String url, AssetFileDescriptor file) {
		this.url = url;
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_GAME)
				.build());
		player.setLooping(true);
		player.setOnPreparedListener(this);
		// The prepared listener is registered before preparation is handed to Utils.preparePlayer,
		// so the callback cannot be missed.
		Utils.preparePlayer(player, file);
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared - " + url);
		prepared = true;
		// Whichever of start() and onPrepared runs second starts playback. For example, start()
		// before preparation only sets started, and this callback then starts the player.
		if (started && !released) {
			player.start();
		}
	}

	public synchronized void setVolume(float volume) {
		if (!released) {
			player.setVolume(volume, volume);
		}
	}

	public synchronized void start() {
		started = true;
		if (prepared && !released) {
			player.start();
		}
	}

	public synchronized void release() {
		// Guards against a double release. After this, setVolume and start do nothing, and
		// onPrepared only records prepared.
		if (!released) {
			released = true;
			player.release();
		}
	}
}
