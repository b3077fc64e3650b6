/*
 * A background worker that runs once per intent and turns an AudioItem into a system default
 * sound. onHandleIntent checks the item, then install copies the bytes that openSource supplies
 * into shared storage and registers them with the media store. RingtoneManager then points the
 * chosen sound type at the resulting uri. Any IOException or RuntimeException on the way becomes
 * an ERROR broadcast carrying its message. Both kinds of reply carry the item and the type, so a
 * receiver can match a reply to its request.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (bundled asset, cached or local file, or remote file) to the shared ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of that
 * type. Answers with the local broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the extra keys and of the reply actions, so receivers filter on PREFIX plus
	 * RINGTONE_SET or ERROR.
	 */
	static final String PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/**
	 * Optional asset folder, used only when the item is a bundled asset.
	 */
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * A RingtoneManager type; when the extra is missing, TYPE_RINGTONE is used.
	 */
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try
		{
			// An item without a uri is rejected through the same catch path, so the caller still
			// gets an ERROR reply with a readable message.
			if (item == null || item.uri == null || item.uri.length() == 0)
			{
				throw new IOException(getString(R.string.error_could_not_get_selected_item));
			}
			Uri sound = install(item, intent.getStringExtra(AUDIO_FOLDER), type);
			// Runs only after install returned, so a failed copy leaves the default sound
			// unchanged.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			reply = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			reply = new Intent(PREFIX + "ERROR");
			reply.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE", e.getMessage());
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The item is echoed even when it is null, so every request gets an answer carrying what
		// was sent.
		reply.putExtra(AUDIO_ITEM, item);
		reply.putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** Copies the track into shared storage and returns its media-store uri. */
	private Uri install(AudioItem item, String folder, int type) throws IOException
	{
		// The file name is the uri's last path segment, e.g. a uri ending in /audio/talk_1.mp3
		// gives talk_1.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "sound.mp3";
		}
		// The folder follows the type: notification and alarm have their own folders, and every
		// other value, TYPE_RINGTONE included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		// The MIME type depends only on the extension: .ogg gives audio/ogg and anything else is
		// labelled audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
		// Exactly one of these three flags is true for the three known types, and none is for any
		// other type value.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Opened before either branch so that the finally block closes it whichever branch returns
		// or throws.
		InputStream in = openSource(item, folder);
		try
		{
			// From Android 10 on, the media store places the file through RELATIVE_PATH, and the
			// bytes are written to the returned uri without any file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					throw new IOException("Media store refused " + name);
				}
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			// Older versions write straight into the public directory and then register the file's
			// path.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(dir, name);
			// mkdirs is tried only when the directory is missing, and a failure aborts before any
			// byte is written.
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Cannot create " + dir);
			}
			// An existing file of the same name is overwritten.
			copy(in, new FileOutputStream(file));
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Removes any earlier media-store row for this path so the insert below does not add a
			// second one.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri uri = resolver.insert(table, values);
			// If the insert gives no uri, the plain file uri becomes the sound instead.
			return uri != null ? uri : Uri.fromFile(file);
		}
		finally
		{
			in.close();
		}
	}

	/** Opens the track: the bundled asset, the cached copy, the local file, or the remote file. */
	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// The asset path is folder/uri when a folder is given, e.g. folder audio and uri a.mp3
			// open audio/a.mp3; otherwise it is the uri itself.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		String path = AudioService.getLocalPath(item);
		// A local copy, when AudioService reports one, is read instead of fetching the uri over
		// the network.
		return path != null ? new FileInputStream(path) : new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// openOutputStream can return null; turning that into an IOException lets onHandleIntent
		// report it as an ERROR.
		if (out == null)
		{
			throw new IOException("No output stream");
		}
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// Only the output is closed here; install's finally closes the input.
			out.close();
		}
	}
}
