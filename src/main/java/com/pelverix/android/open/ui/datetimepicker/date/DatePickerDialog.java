/*
 * Wraps the platform DatePickerDialog in a DialogFragment. newInstance stores the listener, the
 * start date and the vibration flag, and onCreateDialog builds the platform dialog limited to the
 * year range. Each pick goes through dateSet, which stores the date and tells the listener. Both
 * setters are read in onCreateDialog, so they must be called before the dialog is shown.
 */
package com.pelverix.android.open.ui.datetimepicker.date;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A dialog to pick a date within a range of years. With close-on-single-tap the first day tapped
 * sets the date; otherwise the OK button does.
 */
public class DatePickerDialog extends DialogFragment {

	/**
	 * Told the picked date; month is zero-based like Calendar.MONTH.
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth);
	}

	private static final int DEFAULT_MIN_YEAR = 1902;
	private static final int DEFAULT_MAX_YEAR = 2037;

	private OnDateSetListener listener;
	private int year;
	private int month;
	private int day;
	private boolean vibrate;
	private int minYear = DEFAULT_MIN_YEAR;
	private int maxYear = DEFAULT_MAX_YEAR;
	private boolean closeOnSingleTapDay = false;

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
		final DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.month = month;
		dialog.day = day;
		dialog.vibrate = vibrate;
		return dialog;
	}

	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	public int getMinYear() {
		return minYear;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		this.closeOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The shown date is kept inside the range.
		final int shownYear = Math.max(minYear, Math.min(maxYear, year));
		// The dialog opens at the clamped year: 2050 with the default range shows 2037, while
		// month and day pass through unchanged.
		final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
				dateSet(pickedYear, pickedMonth, pickedDay);
			}
		}, shownYear, month, day);

		final DatePicker picker = dialog.getDatePicker();
		final Calendar bound = Calendar.getInstance();
		// Clearing first zeroes the time fields, so the limits fall at midnight on 1 January of
		// minYear and on 31 December of maxYear.
		bound.clear();
		bound.set(minYear, Calendar.JANUARY, 1);
		picker.setMinDate(bound.getTimeInMillis());
		bound.set(maxYear, Calendar.DECEMBER, 31);
		picker.setMaxDate(bound.getTimeInMillis());
		// Re-initialising the picker attaches this listener to the date changes the user makes in
		// it.
		picker.init(shownYear, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int changedYear, int changedMonth, int changedDay) {
				if (vibrate) {
					final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null) {
						// A 5 ms buzz on each change when vibrate was asked for.
						vibrator.vibrate(5);
					}
				}
				if (closeOnSingleTapDay) {
					// Single-tap mode treats the change as the final pick and closes the dialog
					// without the OK button.
					dateSet(changedYear, changedMonth, changedDay);
					dismiss();
				}
			}
		});
		return dialog;
	}

	private void dateSet(int pickedYear, int pickedMonth, int pickedDay) {
		// Storing the pick means a dialog built again from this fragment opens at the last chosen
		// date.
		year = pickedYear;
		month = pickedMonth;
		day = pickedDay;
		if (listener != null) {
			listener.onDateSet(this, pickedYear, pickedMonth, pickedDay);
		}
	}
}
