/*
 * Handles two broadcasts, the repeating cleaning alarm and boot completion, and computes and
 * registers that alarm from the starttime and frequency settings. An ACTION_RUN broadcast, which
 * is what the alarm from setupAlarm delivers, becomes a ShortcutHandler launch that runs the
 * cleaning; after boot the alarm is registered again if run_at_boot is set.
 */
package org.belmebex.cachecleaner.ng;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	if (Intent.ACTION_RUN.equals(intent.getAction())) {
	    // Start the shortcut handler activity
	    final Intent newIntent = new Intent(context, ShortcutHandler.class);
	    newIntent.setAction(Intent.ACTION_RUN);
	    // NEW_TASK is required because a receiver's context is not an activity.
	    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		    | Intent.FLAG_FROM_BACKGROUND);
	    context.startActivity(newIntent);

	} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
		&& PreferenceManager.getDefaultSharedPreferences(context)
			.getBoolean("run_at_boot", false))
	    setupAlarm(context, true);
    }

    /**
     * starttime must be HH:MM. The first run starts at today's HH:MM and moves forward until it is
     * no longer in the past, in 12-hour steps when frequency is below 24 and 24-hour steps
     * otherwise. Example: at 14:00 with 05:00 and frequency 6 it is 17:00 today; with frequency 24
     * it is 05:00 tomorrow.
     */
    public static void setupAlarm(Context context, boolean overwrite) {
	// Calculate the time "alarm" should fire at
	final String startTime = PreferenceManager.getDefaultSharedPreferences(
		context).getString("starttime", "05:00");

	final String[] dateTime = startTime.split(":");
	final Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime[0]));
	calendar.set(Calendar.MINUTE, Integer.parseInt(dateTime[1]));
	calendar.set(Calendar.SECOND, 0);

	while (calendar.before(Calendar.getInstance())) {
	    // Add periods of 12 hours if the frequency is below 24 hours
	    if (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(
		    context).getString("frequency", "24")) < 24)
		calendar.add(Calendar.HOUR_OF_DAY, 12);
	    else
		calendar.add(Calendar.HOUR_OF_DAY, 24);
	}

	// Create an alarm
	final Intent intent = new Intent(context, Receiver.class);
	intent.setAction(Intent.ACTION_RUN);

	// Work out whether the alarm has to be overwritten or not
	if (overwrite
		|| PendingIntent.getBroadcast(context, 0, intent,
			PendingIntent.FLAG_NO_CREATE) == null) {
	    // Register the created alarm if it may be overwritten
	    final PendingIntent pendingIntent = PendingIntent.getBroadcast(
		    context, 0, intent, 0);
	    final AlarmManager am = (AlarmManager) context
		    .getSystemService(Context.ALARM_SERVICE);

	    // Clear previous alarm
	    am.cancel(pendingIntent);

	    final long frequency = Long
		    .valueOf(PreferenceManager.getDefaultSharedPreferences(
			    context).getString("frequency", "24"));

	    // The interval is frequency hours; a frequency of 0 only cancels and leaves no alarm.
	    if (frequency > 0)
		am.setRepeating(AlarmManager.RTC_WAKEUP,
			calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * frequency,
			pendingIntent);
	}
    }
}
