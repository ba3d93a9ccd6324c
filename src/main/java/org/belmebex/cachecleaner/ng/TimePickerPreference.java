package org.belmebex.cachecleaner.ng;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Time Picker Preference.
 * <p>
 * Displays a time picker, for use with the service preferences.
 */
public class TimePickerPreference extends DialogPreference {
	private int mHour      = 0;    // Current hour
	private int mMinute    = 0;    // Current minute
	private TimePicker mTP = null; // Time picker view

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#DialogPreference(android.content.Context, android.util.AttributeSet, int)
	 */
	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#DialogPreference(android.content.Context, android.util.AttributeSet)
	 */
	public TimePickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#DialogPreference(android.content.Context)
	 */
	public TimePickerPreference(Context context) {
		this(context, null);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#onCreateDialogView()
	 */
	@Override
	protected View onCreateDialogView() {
		// A new picker is built each time the dialog opens, so mTP is only set once a dialog has
		// been created.
		mTP = new TimePicker(getContext());
		return mTP;
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The picker starts from the last accepted time, so a cancelled edit is discarded.
		mTP.setCurrentHour(mHour);
		mTP.setCurrentMinute(mMinute);
		mTP.setIs24HourView(DateFormat.is24HourFormat(getContext()));
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The time is saved as zero-padded 24-hour "HH:mm" whatever the display mode. For example,
		// 7:05 PM is saved as "19:05".
		if(positiveResult) {
			int hour = mTP.getCurrentHour();
			int minute = mTP.getCurrentMinute();

			String time = String.format("%02d:%02d", hour, minute);

			// The time is kept and persisted only if the change listener accepts it.
			if(callChangeListener(time)) {
				mHour = hour;
				mMinute = minute;
				persistString(time);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which){
		// Clearing focus commits a value typed into the picker's text fields before the click is
		// handled, so onDialogClosed reads it.
		View focusView = super.getDialog().getCurrentFocus();
		if (focusView != null)
			focusView.clearFocus();

		super.onClick(dialog, which);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Without a persisted value, defaultValue must be non-null.
		String time;

		// Read the configured value
		if(restorePersistedValue)
			time = this.getPersistedString(defaultValue == null ? "00:00" : defaultValue.toString());
		else
			time = defaultValue.toString();

		// Store the parameters
		String[] splitTime = time.split(":");
		// The value must be two integers separated by a colon, as onDialogClosed writes it.
		// Anything else throws.
		mHour = Integer.parseInt(splitTime[0]);
		mMinute = Integer.parseInt(splitTime[1]);
	}
	
	/**
	 * @return The currently configured time
	 */
	public String getTime() {
		// In 12-hour mode, hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM.
		String title = null;

		// Get the user preference (12h / 24h)
		if (DateFormat.is24HourFormat(getContext()))
			title = String.format("%02d:%02d", mHour, mMinute);
		else
			title = String.format("%d:%02d %s", ((mHour % 12) == 0) ? 12 : (mHour % 12), mMinute, (mHour < 12) ? "AM" : "PM");

		return title;
	}
}
