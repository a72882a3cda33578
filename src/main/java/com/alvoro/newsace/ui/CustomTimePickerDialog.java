package com.alvoro.newsace.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose minutes move in steps of TIME_PICKER_INTERVAL. A minute given to the
 * constructor or picked in the dialog is rounded down to the step.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	private static final int TIME_PICKER_INTERVAL = 5;

	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, getRoundedMinute(minute), is24HourView);
	}

	/**
	 * Rounds a minute down to the picker step, so the result stays within 0..59.
	 */
	public static int getRoundedMinute(int minute) {
		return minute - (minute % TIME_PICKER_INTERVAL);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		int rounded = getRoundedMinute(minute);
		if (rounded != minute) {
			// Snapping calls back here once more with a minute that is already on the step.
			view.setMinute(rounded);
			return;
		}
		super.onTimeChanged(view, hourOfDay, minute);
	}
}
