/*
 * All setup happens in the constructor, so the channel exists before any notification names it.
 * The getters then hand out the same channel id and stop intent on every call, while actionIntent
 * asks for its intent afresh each time.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.callaza.horizon.pro.R;

/**
 * The playback notification's channel, its action intents and its stop intent, which
 * MusicService puts on the media notification it builds.
 */
public class NotificationHelper {
	 private Context context;
	 private PendingIntent stopIntent;
	 /**
	  * Both the channel creation and getChannelId use this value, so the notification always names
	  * the channel that was created.
	  */
	 private final String channelId = "playback";

	public NotificationHelper(Context context) {
		super();
		this.context = context;
		// Created once per instance and used as the delete intent;
		// FLAG_ONE_SHOT lets it be sent only once, so a new NotificationHelper is needed to get a
		// working stop intent again.
		stopIntent = PendingIntent.getBroadcast(context, 101,
				new Intent("com.callaza.action.stop"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		// Each new instance creates the channel again with the same id, and the system then keeps
		// the existing channel instead of adding a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	public Context getContext() {
		return context;
	}

	public String getChannelId() {
		return channelId;
	}

	/** The stop intent, sent when the notification is swiped away. */
	public PendingIntent getDeleteIntent() {
		return stopIntent;
	}

	/**
	 * Maps 1 to previous, 2 to next and 3 to play, each with its own request code; any other value
	 * returns null.
	 */
	@SuppressWarnings("deprecation")
	public PendingIntent actionIntent(int action) {
		PendingIntent intent = null;
		// The intent is looked up or made on each call. For example, actionIntent(2) gives the
		// next-action broadcast under request code 104.
		switch (action) {
		case 1:
			intent = PendingIntent.getBroadcast(context, 107,
					new Intent("com.callaza.action.previous"), PendingIntent.FLAG_IMMUTABLE);
			break;
		case 2:
			intent = PendingIntent.getBroadcast(context, 104,
					new Intent("com.callaza.action.next"), PendingIntent.FLAG_IMMUTABLE);
			break;
		case 3:
			intent = PendingIntent.getBroadcast(context, 105, new Intent(
					"com.callaza.action.play"), PendingIntent.FLAG_IMMUTABLE);
			break;
		default:
			break;
		}
		return intent;
	}
}
