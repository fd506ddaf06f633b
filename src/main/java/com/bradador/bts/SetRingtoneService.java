/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads and
 * checks the extras, setSound copies the audio into public storage and registers it, and the
 * outcome goes out both as a broadcast and as a toast posted to the main thread.
 */
package com.bradador.bts;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound. The audio screens start it with
 * the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER, may be empty) and a
 * RingtoneManager type (RINGTONE_TYPE: 1, 2 or 4). The asset or downloaded http file is copied into
 * the matching public folder, added to the MediaStore and set as the default sound. The screens
 * get a local broadcast RINGTONE_SET or ERROR; as their receivers ignore both, the user is told by
 * a toast from here.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	/**
	 * Prefix of every extra key and broadcast action; senders and receivers must use the same full
	 * names.
	 */
	private static final String PREFIX = "com.bradador.bts.SetRingtoneService.";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null; nothing is done then and no broadcast is sent.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing extra reads as 0, which labelFor maps to 0, so the request fails the check
		// below and shows no toast.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		int label = labelFor(type);
		boolean done = false;
		// A live-stream track is never copied, and an unknown type (label 0) skips the work too;
		// both end in an ERROR broadcast.
		if (item != null && item.uri != null && item.type != null && !item.type.isLiveStream() && label != 0) {
			try {
				setSound(item, folder, type);
				done = true;
			} catch (IOException e) {
				Log.w(TAG, "Could not set " + item.uri, e);
			} catch (SecurityException e) {
				Log.w(TAG, "Not allowed to set " + item.uri, e);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
		// Without a label there is no sound name to show, so an unknown type gets only the
		// broadcast.
		if (label != 0)
			toast(getString(done ? R.string.set_sound_done : R.string.set_sound_failed, getString(label)));
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value, including 0,
	 * gives 0, which the caller treats as invalid.
	 */
	private static int labelFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return R.string.ringtone;
		case RingtoneManager.TYPE_NOTIFICATION:
			return R.string.notification_sound;
		case RingtoneManager.TYPE_ALARM:
			return R.string.alarm_sound;
		default:
			return 0;
		}
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// The copy keeps the uri's last segment as its name, so a uri ending in /sounds/bell.mp3
		// gives bell.mp3, and a file of that name already in the folder is overwritten.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null)
			throw new IOException("No file name in " + item.uri);
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
				? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
			throw new IOException("No folder for type " + type);
		File file = new File(dir, name);
		// Guessed from the extension first; for an http track the server's Content-Type is used
		// only when this gives null, and for an asset it may stay null.
		String mimeType = URLConnection.guessContentTypeFromName(name);

		HttpURLConnection connection = null;
		InputStream in;
		// An asset uri is relative to the folder when one is given, so folder x and uri y.mp3 open
		// x/y.mp3.
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The finally below that disconnects is not reached on this path, so the
				// connection is closed here.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			if (mimeType == null)
				mimeType = connection.getContentType();
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null)
				connection.disconnect();
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Chooses the internal or external audio table from the path; a file under public external
		// storage goes to the external table.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// A row left from setting the same file before would be a duplicate.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null)
			throw new IOException("MediaStore refused " + path);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private void toast(final String text) {
		// The worker thread has no Looper for a Toast, so it is posted to the main looper, and the
		// application context is used because the service may stop before the Runnable runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
