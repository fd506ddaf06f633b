package com.bradador.bts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. (Being written: issue "Playback service".) */
public class AudioService extends Service {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/** Called on a playlist manager's worker thread when a saved playlist was read fresh. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Called on a playlist manager's worker thread with the playlist before its expansion. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
