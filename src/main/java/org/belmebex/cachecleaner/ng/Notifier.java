/*
 * Posts the app's status notifications under one id, each replacing the last: a starting notice,
 * the result of a clean and a root error, all opening PrefsScreen when tapped. For the result it
 * builds a custom layout whose text color matches the platform's default notification text. That
 * color is found once by inflating a sample notification and searching its views for a marker
 * title. When notifications are turned off in preferences, the result goes to a Toast instead.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

public class Notifier {
	/**
	 * Cached for the process; null until getDefaultColor runs, after which it is never recomputed.
	 */
	private static Integer mDefaultTextColor = null;
	/**
	 * Used as the sample notification's title so that the title TextView can be found by its text.
	 */
	private static final String COLOR_SEARCH_RECURSE_TIP = "NOTIFICATION_TEXT";
	
	/**
	 * Depth-first search for the TextView showing the marker; stores its color and returns true on
	 * the first match, or false if this subtree has none.
	 */
	private static boolean recurseGroup(ViewGroup gp) {
		final int count = gp.getChildCount();
		for (int i = 0; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) gp.getChildAt(i);
				if(COLOR_SEARCH_RECURSE_TIP.equals(tv.getText().toString())) {
					mDefaultTextColor = tv.getTextColors().getDefaultColor();
					return true;
				}
			} else if (gp.getChildAt(i) instanceof ViewGroup) {
				if (recurseGroup((ViewGroup) gp.getChildAt(i)))
					return true;
			}
		}
		return false;
	}
	
	private static void getDefaultColor(final Context context) {
		if(mDefaultTextColor == null) {
			try {
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(context, COLOR_SEARCH_RECURSE_TIP, context.getString(R.string.app_name), null);
				LinearLayout group = new LinearLayout(context);
				// Inflating the platform layout into a throwaway parent yields real views whose
				// text colors can be read.
				ViewGroup event = (ViewGroup)ntf.contentView.apply(context, group);
				
				// Search using TextView recursion
				if(!recurseGroup(event))
					mDefaultTextColor = context.getResources().getColor(android.R.color.black);
				group.removeAllViews();
			} catch(Exception e) {
				// Any failure falls back to black, so mDefaultTextColor is always set before it is
				// used below.
				mDefaultTextColor = context.getResources().getColor(android.R.color.black);
			}
		}
	}
	
	public static void starting(final Context context) {
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification(R.drawable.icon, context.getString(R.string.cleaning_cache), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final Intent notificationIntent = new Intent(context, PrefsScreen.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.app_name), context.getString(R.string.cleaning_cache), contentIntent);
		// Cancelling id 0 first clears any earlier status before this one is shown.
		nm.cancel(0);
		nm.notify(0, notification);
	}
	
	public static void completed(final Context context, long internal, long external) {
		final StatFs stats = new StatFs("/data");
    	// Free bytes divided twice by 1024 give the MB figure for the free-space text.
    	final float freeInternal = (float)stats.getAvailableBlocks() * stats.getBlockSize() / 1024 / 1024;
		final StatFs statsExternal = new StatFs("/sdcard");
    	final float freeExternal = (float)statsExternal.getAvailableBlocks() * statsExternal.getBlockSize() / 1024 / 1024;

		String tmpString;
		// Amounts under 4 kB, including the -1 failure value, show as an empty amount; 5000
		// becomes "4.9" with MB and 512 stays "512" with kB.
		if(internal < 4) {
			tmpString = "";
		} else if(internal > 1024) {
			tmpString = String.format("%.1f %s", (float)internal / 1024, context.getString(R.string.MB));
		} else {
			tmpString = String.format("%d %s", internal, context.getString(R.string.kB));
		}
		
		String freedInternal = String.format(context.getString(R.string.notif_int_amt), tmpString);
		// notif_int_amt and notif_free are format strings, each filled with one preformatted
		// value.
		String freedInternalFull = freedInternal + " " + String.format(context.getString(R.string.notif_free), String.format("%.1f %s", freeInternal, context.getString(R.string.MB)));

		if(external < 4) {
			tmpString = "";
		} else if(external > 1024) {
			tmpString = String.format("%.1f %s", (float)external / 1024, context.getString(R.string.MB));
		} else {
			tmpString = String.format("%d %s", external, context.getString(R.string.kB));
		}
		
		String freedExternal = String.format(context.getString(R.string.notif_ext_amt), tmpString);
		freedExternal = freedExternal + " " + String.format(context.getString(R.string.notif_free), String.format("%.1f %s", freeExternal, context.getString(R.string.MB)));
		
		// The ticker text joins the internal and external lines with a newline.
		final Notification notification = new Notification(R.drawable.icon, !freedInternalFull.equals("") ? freedInternalFull + "\n" + freedExternal : context.getString(R.string.notif_cache_cleaned), System.currentTimeMillis());
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification", true)) {
			getDefaultColor(context);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			final Intent notificationIntent = new Intent(context, PrefsScreen.class);
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
			
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
			// The layout's text takes the discovered default color so that it matches the
			// platform's own notification text.
			contentView.setTextColor(R.id.title, mDefaultTextColor);
			contentView.setTextViewText(R.id.cleaned_int, freedInternalFull);
			contentView.setTextColor(R.id.cleaned_int, mDefaultTextColor);
			contentView.setTextViewText(R.id.cleaned_ext, freedExternal);
			contentView.setTextColor(R.id.cleaned_ext, mDefaultTextColor);
			notification.contentView = contentView;

			final NotificationManager nm = (NotificationManager)context.getSystemService (Context.NOTIFICATION_SERVICE);
			nm.cancel(0);
			nm.notify(0, notification);
		} else {
			// Without notifications, both lines go into one long Toast, separated by a semicolon
			// and a tab.
			if(freedExternal.compareTo("") != 0) freedInternalFull += ";\t" + freedExternal;
			Toast.makeText(context, freedInternalFull, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shown by CleanerTask when mError is set, replacing any progress or result notification.
	 */
	public static void rootError(final Context context) {
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification(R.drawable.icon, context.getString(R.string.root_error), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final Intent notificationIntent = new Intent(context, PrefsScreen.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.app_name), context.getString(R.string.root_error), contentIntent);
		nm.cancel(0);
		nm.notify(0, notification);
	}
}
