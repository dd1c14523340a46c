package com.callaza.horizon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.widget.RemoteViews;

import com.callaza.horizon.e.TrackInfo;
import com.callaza.horizon.g.BitmapUtils;
import com.callaza.horizon.g.StorageConfig;
import com.callaza.horizon.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/**
 * Builds the playing and paused media notifications; both share the same layouts, action intents
 * and artwork fallback chain, and differ in icons, large icon and the ongoing flag.
 */
@SuppressLint("ParcelCreator")
public class PlayerNotification extends Notification {
	 private Context context;
	 private PendingIntent stopIntent;
	 private ImageLoader imageLoader;

	public PlayerNotification(Context context) {
		super();
		this.context = context;
		// Created once per instance and shared as the delete intent and the close buttons;
		// FLAG_ONE_SHOT lets it be sent only once, so a new PlayerNotification is needed to get a
		// working stop intent again.
		stopIntent = PendingIntent.getBroadcast(context, 101,
				new Intent("com.callaza.action.stop"), PendingIntent.FLAG_ONE_SHOT);

		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Maps 1 to previous, 2 to next and 3 to play, each with its own request code; any other value
	 * returns null.
	 */
	@SuppressWarnings("deprecation")
	private PendingIntent buildActionIntent(int action) {
		PendingIntent intent = null;
		switch (action) {
		case 1:
			intent = PendingIntent.getBroadcast(context, 107,
					new Intent("com.callaza.action.previous"), 0);
			break;
		case 2:
			intent = PendingIntent.getBroadcast(context, 104,
					new Intent("com.callaza.action.next"), 0);
			break;
		case 3:
			intent = PendingIntent.getBroadcast(context, 105, new Intent(
					"com.callaza.action.play"), 0);
			break;
		default:
			break;
		}
		return intent;
	}

	/**
	 * Builds a notification based on track info for the play state
	 * 
	 * @param trackInfo the track to show
	 * @param nextPreview text describing the next song
	 * @return {@link Notification}
	 */
	public Notification buildPlayingNotification(TrackInfo trackInfo,
			String nextPreview) {
		Bitmap albumArt = null;
		// Art is requested at 150x150, the same size every fallback decodes to; any loader
		// exception is swallowed so the fallbacks below still run.
		try {
			albumArt = imageLoader.loadImageSync(trackInfo.albumArtUri, new ImageSize(150, 150));
		} catch (Exception e) {
		}

		// Fallback order is the cached file path stored in preferences under the track's artwork
		// key, then a file named after the track title under the storage base path, then the
		// placeholder drawable.
		if (albumArt == null) {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String fileName = preferences.getString(trackInfo.artworkKey, "");
			File storageFile = new File(StorageConfig.basePath + trackInfo.title);
			File cacheFile = new File(fileName);

			if (cacheFile.exists())
				albumArt = BitmapUtils.decodeFile(
						cacheFile.getAbsolutePath(), 150, 150);
			else if (storageFile.exists())
				albumArt = BitmapUtils.decodeFile(storageFile.getAbsolutePath(), 150, 150);
			else
				albumArt = BitmapUtils.decodeResource(context.getResources(),
						R.drawable.placeholder, 150, 150);
		}

		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and clears activities
		// above it instead of stacking a new one.
		Intent target = new Intent(context, MainActivity.class);
		target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		RemoteViews collapsed = new RemoteViews(context.getPackageName(),
				R.layout.notification_collapsed);

		RemoteViews expandend = new RemoteViews(context.getPackageName(),
				R.layout.notification_expanded);
		// Request code 100 is shared by both builders, so the same open-app PendingIntent is
		// reused across notifications.
		PendingIntent openAppIntent = PendingIntent.getActivity(context, 100,
				target, 0);

		// adding actions
		expandend.setOnClickPendingIntent(R.id.status_bar_play,
				buildActionIntent(3));
		expandend.setOnClickPendingIntent(R.id.status_bar_prev,
				buildActionIntent(1));
		expandend.setOnClickPendingIntent(R.id.status_bar_next,
				buildActionIntent(2));

		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_play,
				buildActionIntent(3));
		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_prev,
				buildActionIntent(1));
		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_next,
				buildActionIntent(2));

		// adding track details
		collapsed.setTextViewText(R.id.status_bar_collapsed_track_name,
				trackInfo.title);
		collapsed.setTextViewText(R.id.status_bar_collapsed_artist_name,
				trackInfo.artist);
		collapsed.setImageViewBitmap(R.id.status_bar_collapsed_album_art,
				albumArt);

		collapsed.setImageViewResource(R.id.status_bar_collapsed_play,
				R.drawable.ic_play_arrow_black_24dp);

		expandend.setImageViewBitmap(R.id.status_bar_album_art, albumArt);
		expandend.setImageViewResource(R.id.status_bar_play,
				R.drawable.ic_play_arrow_black_24dp);
		expandend.setTextViewText(R.id.status_bar_track_name, trackInfo.title);
		expandend.setTextViewText(R.id.status_bar_artist_name, trackInfo.artist);
		expandend.setTextViewText(R.id.status_bar_next_song_info, nextPreview);

		// backporting
		if (Build.VERSION.SDK_INT < 21) {
			// The close buttons get the stop intent only below API 21; on newer versions the
			// delete intent is the only path to it.
			expandend.setOnClickPendingIntent(R.id.status_bar_close, stopIntent);
			collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_close,
					stopIntent);
		}

		// The collapsed and expanded custom views replace the default layout; the small icon still
		// shows in the status bar.
		return new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_pause_circle_outline_black_24dp)
				.setShowWhen(false).setContentIntent(openAppIntent)
				.setPriority(Notification.PRIORITY_MAX)
				.setCustomBigContentView(expandend)

				// black accent color
				.setColor(0xff000000)
				.setCustomContentView(
						collapsed).setDeleteIntent(stopIntent).build();
	}
	
	/**
	 * Builds a new notification based on track info for the paused state
	 * @param trackInfo the track to show
	 * @param nextPreview text describing the next song
	 * @return {@link Notification}
	 */
	@SuppressWarnings("deprecation")
	public Notification buildPausedNotification(TrackInfo trackInfo,
			String nextPreview) {
		Bitmap albumArt = null;
		try {
			// Same loading and fallback steps as the playing notification, kept in step so both
			// states show the same art.
			albumArt = imageLoader.loadImageSync(trackInfo.albumArtUri, new ImageSize(150, 150));
		} catch (Exception e) {
		}

		if (albumArt == null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String fileName = preferences.getString(trackInfo.artworkKey, "");
			File storageFile = new File(StorageConfig.basePath + trackInfo.title);
			File cacheFile = new File(fileName);

			if (cacheFile.exists())
				albumArt = BitmapUtils.decodeFile(
						cacheFile.getAbsolutePath(), 150, 150);
			else if (storageFile.exists())
				albumArt = BitmapUtils.decodeFile(storageFile.getAbsolutePath(), 150, 150);
			else
				albumArt = BitmapUtils.decodeResource(context.getResources(),
						R.drawable.placeholder, 150, 150);
		}

		RemoteViews collapsed = new RemoteViews(context.getPackageName(),
				R.layout.notification_collapsed);
		RemoteViews expandend = new RemoteViews(context.getPackageName(),
				R.layout.notification_expanded);

		Intent target = new Intent(context, MainActivity.class);
		target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent openAppIntent = PendingIntent.getActivity(context, 100,
				target, 0);

		// adding actions
		expandend.setOnClickPendingIntent(R.id.status_bar_play,
				buildActionIntent(3));
		expandend.setOnClickPendingIntent(R.id.status_bar_prev,
				buildActionIntent(1));
		expandend.setOnClickPendingIntent(R.id.status_bar_next,
				buildActionIntent(2));

		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_play,
				buildActionIntent(3));
		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_prev,
				buildActionIntent(1));
		collapsed.setOnClickPendingIntent(R.id.status_bar_collapsed_next,
				buildActionIntent(2));

		// adding track details
		collapsed.setTextViewText(R.id.status_bar_collapsed_track_name,
				trackInfo.title);
		collapsed.setTextViewText(R.id.status_bar_collapsed_artist_name,
				trackInfo.artist);
		collapsed.setImageViewBitmap(R.id.status_bar_collapsed_album_art,
				albumArt);

		collapsed.setImageViewResource(R.id.status_bar_collapsed_play,
				R.drawable.ic_pause_black_24dp);

		expandend.setImageViewResource(R.id.status_bar_play,
				R.drawable.ic_pause_black_24dp);
		expandend.setImageViewBitmap(R.id.status_bar_album_art, albumArt);
		expandend.setTextViewText(R.id.status_bar_track_name, trackInfo.title);
		expandend.setTextViewText(R.id.status_bar_artist_name, trackInfo.artist);
		expandend.setTextViewText(R.id.status_bar_next_song_info, nextPreview);

		// The large icon falls back to the placeholder again because a decode in the chain above
		// can still return null.
		androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setShowWhen(false)
				.setSmallIcon(R.drawable.ic_play_circle_outline_white_24dp)
				.setLargeIcon(albumArt != null ? albumArt : BitmapUtils.decodeResource(
						context.getResources(), R.drawable.placeholder, 150,
						150)).setPriority(Notification.PRIORITY_MAX)
				.setContentIntent(openAppIntent)
				// black accent color
				.setColor(0xff000000).setOngoing(true)
				.setCustomContentView(collapsed).setCustomBigContentView(expandend)
				.setContentTitle(trackInfo.artist).setContentText(trackInfo.title)
				.setDeleteIntent(stopIntent);

		// Marked ongoing, so the user cannot swipe this one away, unlike the playing notification.
		return builder.build();
	}

}
