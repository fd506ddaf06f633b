package com.bradador.bts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * The playback service. Screens bind it to read its state and to hand it their playlist, and
 * start it with its play, pause, stop, next and previous actions. It plays one track at a time
 * with a MediaPlayer, in the foreground while a track is loaded, and reports through local
 * broadcasts, each sent after the playlist's playerState and current index were updated. State
 * changes on the main thread only; what the getters read is volatile, as screens read it from
 * background tasks.
 */
public class AudioService extends Service {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.bradador.bts.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.bradador.bts.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.bradador.bts.audio.action.STOP";
	private static final String ACTION_NEXT = "com.bradador.bts.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.bradador.bts.audio.action.PREVIOUS";
	private static final String EXTRA = "com.bradador.bts.extra.";
	private static final String BROADCAST = "com.bradador.bts.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	/** Where the next track played starts, in ms. Used once, then reset to 0. */
	public int startPosition;

	private volatile PlayerState state = PlayerState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText;
	/** Resume when audio focus comes back after a transient loss. */
	private boolean autoResume;
	private MediaPlayer player;
	private AudioManager audioManager;
	/** An autoplay request waiting for its playlist to be loaded: the list's id, the track's index and title. */
	private String pendingId;
	private int pendingIndex;
	private String pendingTitle;

	private final Listener listener = new Listener();

	private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearPending();
			fail();
		}
	};

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			autoResume = false;
			pause();
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				if (hasTrack()) {
					player.setVolume(1f, 1f);
				}
				if (autoResume && state == PlayerState.Paused) {
					resume();
				}
				autoResume = false;
			}
			else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				if (hasTrack()) {
					player.setVolume(0.2f, 0.2f);
				}
			}
			else if (state == PlayerState.Playing) {
				pause();
				autoResume = autoResume && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
			}
		}
	};

	/** Called on a playlist manager's worker thread when a saved playlist was read fresh. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null && playlist != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.playLoaded(playlist);
				}
			});
		}
	}

	/**
	 * Called on a playlist manager's worker thread with the playlist before its expansion. Nothing
	 * to do: playback goes on, and the screen hands the expanded list over with setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	/** Binding with START or with PLAY only connects; commands come through startService. */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		Playlist list = playlist;
		if (ACTION_PLAY.equals(action)) {
			onPlay(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			autoResume = false;
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action) && list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
			play(list.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action) && list != null && list.previous()) {
			play(list.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		clearPending();
		unregisterReceiver(noisyReceiver);
		if (state != PlayerState.Stopped) {
			stop();
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Replaces the playlist without starting or stopping playback. A list that holds the loaded
	 * track makes it current and takes the state; any other list is marked Stopped.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist != null) {
			int index = state == PlayerState.Stopped ? -1 : playlist.indexOf(currentItem);
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
			playlist.playerState = index != -1 ? state : PlayerState.Stopped;
		}
		this.playlist = playlist;
	}

	/** With false, only an explicit command starts audio: no resume after a lost audio focus. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True while a track is prepared: playing or paused. */
	public boolean hasTrack() {
		PlayerState s = state;
		return s == PlayerState.Playing || s == PlayerState.Paused;
	}

	/** True when the current track comes from the network. */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && item.isWebUrl();
	}

	/** In ms; -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 without a prepared track and for a live stream. */
	public int getDuration() {
		return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/** Seeks the prepared track, or sets where the next one starts. */
	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		}
		else {
			startPosition = position;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * A PLAY from a screen refers to the playlist it has just set. An autoplay PLAY names its list:
	 * when that is not the service's, the manager's load intent is sent and the track is played
	 * when onPlaylistLoaded brings the list.
	 */
	private void onPlay(Intent intent) {
		clearPending();
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		String title = intent.getStringExtra(EXTRA + "TITLE");
		Playlist list = playlist;
		if (id == null) {
			play(index);
			return;
		}
		if (list != null && id.equals(list.id)) {
			play(find(list, index, title));
			return;
		}
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (prefix != null && load != null) {
			pendingId = id;
			pendingIndex = index;
			pendingTitle = title;
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(loadFailedReceiver, filter);
			try {
				load.send();
				return;
			}
			catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				clearPending();
			}
		}
		fail();
	}

	private void playLoaded(Playlist list) {
		if (list.id != null && list.id.equals(pendingId)) {
			int index = find(list, pendingIndex, pendingTitle);
			clearPending();
			setPlaylist(list);
			play(index);
		}
	}

	private void clearPending() {
		pendingId = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailedReceiver);
	}

	/** The index, unless its track lacks the title: then the first track with the title, as the list may be reordered. */
	private static int find(Playlist list, int index, String title) {
		AudioItem item = list.getItem(index);
		if (title == null || (item != null && title.equals(item.title))) {
			return index;
		}
		for (int i = 0; i < list.size(); i++) {
			if (title.equals(list.getItem(i).title)) {
				return i;
			}
		}
		return index;
	}

	/** Plays the track at index (not a track: the current one, else the first); a paused current track resumes. */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			fail();
			return;
		}
		if (!list.isValidIndex(index)) {
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		AudioItem item = list.getItem(index);
		if (state == PlayerState.Paused && index == list.getCurrentIndex() && AudioItem.areSame(item, currentItem)) {
			resume();
			return;
		}
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title;
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(listener);
		player.setOnCompletionListener(listener);
		player.setOnErrorListener(listener);
		player.setOnSeekCompleteListener(listener);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/** Starts or continues the prepared track once audio focus is granted; stays paused without it. */
	private void resume() {
		if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setState(PlayerState.Paused);
			return;
		}
		player.start();
		setState(PlayerState.Playing);
	}

	/** Pauses a playing track; a track still preparing is dropped. */
	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
		else if (state == PlayerState.Preparing) {
			stop();
		}
	}

	/** Keeps the playlist and its current index. */
	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/** Stopped comes first: its handler would clear the message. */
	private void fail() {
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Records the state in the playlist, shows it in the notification, then broadcasts it. */
	private void setState(PlayerState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		if (newState == PlayerState.Stopped) {
			audioManager.abandonAudioFocus(focusListener);
			stopForeground(true);
			stopSelf();
		}
		else {
			startForeground(NOTIFICATION_ID, buildNotification(list));
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	private Notification buildNotification(Playlist list) {
		boolean paused = state == PlayerState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_service_play : R.string.audio_service_pause),
						command(paused ? ACTION_PLAY : ACTION_PAUSE))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
						command(ACTION_STOP));
		if (list != null && list.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true);
			builder.setContentText(list.name)
					.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private PendingIntent command(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (startPosition > 0) {
				mp.seekTo(startPosition);
			}
			startPosition = 0;
			resume();
		}

		/** Advances as the repeat and shuffle modes say; ONE_TRACK plays the track again. */
		@Override
		public void onCompletion(MediaPlayer mp) {
			Playlist list = playlist;
			if (list != null && (list.next(Playlist.AdvanceReason.AUTOMATIC) || list.repeatMode == Playlist.RepeatMode.ONE_TRACK)) {
				play(list.getCurrentIndex());
			}
			else {
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail();
			return true;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
		}
	}
}
