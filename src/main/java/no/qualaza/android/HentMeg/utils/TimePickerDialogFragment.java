package no.qualaza.android.HentMeg.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields must be set through the setters before the dialog is shown, because onCreateDialog reads
 * them directly. The fragment is retained, so they stay when its activity is recreated.
 */
public class TimePickerDialogFragment extends DialogFragment {

	private static Logger log = LoggerFactory.getLogger("HentMeg");

	private String title;
	private TimePicker timePicker;
	TimePickerDialog.OnTimeSetListener listener;
	/**
	 * -1 means setTime was never called, and these values are passed to the picker unchanged.
	 */
	int hour = -1;
	int minute = -1;

	/**
	 * Set the title to show with the Dialog.
	 * @param title - message to the user
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * OnTimeSetListener for calls back to caller.
	 * @param listener OnTimeSetListener to accept return value.
	 */
	public void setListener(TimePickerDialog.OnTimeSetListener listener) {
		this.listener = listener;
	}

	/**
	 * Set the time showing on the dialog's TimePicker
	 * @param date - initial time value
	 */
	public void setTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}

	/**
	 * Kept through recreation, such as on rotation, so the fields set before show stay.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * A retained dialog's dismissal would otherwise reach the fragment after the new activity has
	 * shown it, and remove it.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * Constructs the Dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the activity the fragment is in now, which is a new one after recreation.
		final TimePicker timePicker = new TimePicker(getActivity());
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		// Hours are 0-23 from HOUR_OF_DAY regardless of the 12/24-hour display.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(title);
		dlg.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Throws NullPointerException if no listener was set; the listener is
						// called only on OK.
						listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					}
				});
		// Cancel only logs, and the listener is not called.
		dlg.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.debug("TimePicker cancelled");
					}
				});
		dlg.setView(timePicker);
		return dlg.create();
	}
}
