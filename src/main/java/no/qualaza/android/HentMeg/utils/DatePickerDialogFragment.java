package no.qualaza.android.HentMeg.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields must be set through the setters before the dialog is shown, because onCreateDialog reads
 * them directly. The fragment is retained, so they stay when its activity is recreated.
 */
public class DatePickerDialogFragment extends DialogFragment {

	private static Logger log = LoggerFactory.getLogger("HentMeg");

	private String title;
	/**
	 * OK calls it without a null check, so it must be set before the dialog is shown.
	 */
	DatePickerDialog.OnDateSetListener listener;
	/**
	 * Holds the time at which the fragment was made until setDate replaces it.
	 */
	private final Calendar date = Calendar.getInstance();
	private boolean noPastDates = false;

	/**
	 * Set the title to show with the Dialog.
	 * @param title - message to the user
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * OnDateSetListener for calls back to caller.
	 * @param listener OnDateSetListener to accept return value.
	 */
	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	/**
	 * Set the date showing on the dialog's DatePicker
	 * @param date - initial date value
	 */
	public void setDate(Date date) {
		// The picker uses only the year, month and day of this date.
		this.date.setTime(date);
	}

	/**
	 * Makes today the earliest date that can be picked.
	 */
	public void doNotAllowPastDates() {
		noPastDates = true;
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
		final DatePicker datePicker = new DatePicker(getActivity());
		// Calendar.MONTH is zero-based, like the picker's month, so no shift is needed.
		datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH), null);
		if (noPastDates) {
			// Midnight at the start of today in the default time zone, so all of today stays
			// pickable.
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			datePicker.setMinDate(today.getTimeInMillis());
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(title);
		dlg.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The month reaches the listener zero-based, as Calendar.MONTH gives it.
						listener.onDateSet(datePicker, datePicker.getYear(),
								datePicker.getMonth(), datePicker.getDayOfMonth());
					}
				});
		// Cancel only logs, and the listener is not called.
		dlg.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.debug("DatePicker cancelled");
					}
				});
		dlg.setView(datePicker);
		return dlg.create();
	}
}
