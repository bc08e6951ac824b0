/*
 * Shows native time, date and yes/no dialogs for the web page and reports the answer by running a
 * JavaScript function in the WebView. Each bridge call stores the name of the page's callback
 * function in a field and then shows a dialog. When the user answers, onTimeSet, onDateSet or a
 * button listener builds a "javascript:" URL that calls that function and passes it to loadUrl.
 * Only one pending name of each kind is kept, so a second call before the first dialog is answered
 * replaces it.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import no.qualaza.android.HentMeg.R;
import no.qualaza.android.HentMeg.utils.DatePickerDialogFragment;
import no.qualaza.android.HentMeg.utils.TimePickerDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogsObject 
		implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
	private static final String TRACE_PREFIX = "DialogsObject.";
	
	WebView webView;
	FragmentActivity activity;

	private static Logger log = LoggerFactory.getLogger("HentMeg");
	
	/**
	 * Names of page functions. The bridge methods set them and the dialog listeners read them, and
	 * each holds only the latest name passed in.
	 */
	String jsTimerCallback;
	String jsDateCallback;
	String jsDateTimeCallback;
	String jsConfirmCallback;
	
	
	public DialogsObject(WebView webView, FragmentActivity activity) {
		this.webView=webView;
		this.activity = activity;
	}

	private static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the DialogsObject";
	}
	
	@JavascriptInterface
	public void getTime(String initialTime, String callback) {
		log.trace("{}getTime({},{})", TRACE_PREFIX, initialTime, callback);
		
		// Stored before the dialog is shown because onTimeSet reads it when a time is picked.
		this.jsTimerCallback=callback;

		// "07:30" parses to 07:30 on the format's base day; text that does not match this pattern
		// falls back to the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		Date date;
		try {
			date = sdf.parse(initialTime);
		} catch (ParseException e) {
			//initialTime is incorrectly formatted or empty.
			date = new Date();
		}
		
		String title = activity.getString(R.string.timePickerTitle);
		TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
		// This object receives onTimeSet from the fragment.
		newFragment.setListener(this);
		newFragment.setTitle(title);
		newFragment.setTime(date);
		newFragment.show(activity.getSupportFragmentManager(), "timePicker");
	}

	@JavascriptInterface
	public void getDate(String initialDate, String callback) {
		log.trace("{}getDate({},{})", TRACE_PREFIX, initialDate, callback);
		
		this.jsDateCallback=callback;

		// Text made of four-digit year, two-digit month and two-digit day joined by dashes parses;
		// anything else falls back to today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date;
		try {
			date = sdf.parse(initialDate);
		} catch (ParseException e) {
			//initialDate is incorrectly formatted or empty. Use today
			date = new Date();
		}
		
		String title = activity.getString(R.string.datePickerTitle);

		DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
		newFragment.setListener(this);
		newFragment.setDate(date);
		newFragment.setTitle(title);
		// The picker refuses days before today.
		newFragment.doNotAllowPastDates();
		newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	}
	
	@JavascriptInterface
	public void confirm(final String title, final String message, String callback) {
		log.trace("{}confirm({},{},{})", TRACE_PREFIX, title, message, callback);

		this.jsConfirmCallback=callback;

		// Read here so the UI-thread runnable uses only final copies.
		final String yes = activity.getString(R.string.yes);
		final String noText = activity.getString(R.string.no);

		// Bridge calls come in on a non-UI thread, so the dialog is made and shown on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
				      @Override
				      public void onClick(DialogInterface dialog, int which) {
				    	  log.debug("confirm: Positive");
				    	  // The callback gets the bare boolean true, and the negative button sends
				    	  // false.
				    	  loadUrl("javascript:" + jsConfirmCallback + "(true);");
				      }
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, noText, new DialogInterface.OnClickListener() {
				      @Override
				      public void onClick(DialogInterface dialog, int which) {
				    	  log.debug("confirm: Negative");
				    	  loadUrl("javascript:" + jsConfirmCallback + "(false);");
				      }
				});
				alertDialog.show();
			}
		});
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar cal = Calendar.getInstance();
		// Calendar months count from zero, so this gives 1 February 1970 in local time at the
		// chosen hour and minute; seconds and milliseconds stay as Calendar.getInstance set them.
		cal.set(1970, 1, 1, hourOfDay, minute);
		//Using javascript:loadUrl we have to put the call to the web in "'" to ensure that the value is handled as a String at the web side
    	loadUrl("javascript:" + jsTimerCallback + "('" + cal.getTimeInMillis() + "');");
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// monthOfYear arrives zero-based, as Calendar expects. The time of day is left at the
		// current clock, so the millis value is the chosen day at the present time, sent as a
		// quoted string such as onDate('…').
		cal.set(year, monthOfYear, dayOfMonth);
		//Using javascript:loadUrl we have to put the call to the web in "'" to ensure that the value is handled as a String at the web side
    	loadUrl("javascript:" + jsDateCallback + "('" + cal.getTimeInMillis() + "');");
	}
	
	/**
	 * Posts the URL to the UI thread, where WebView calls must run. A null webView is skipped and
	 * any exception is only logged, so the caller never sees a failure.
	 */
	private void loadUrl(final String url) {
		log.trace("{}loadUrl({})", TRACE_PREFIX, url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (webView != null) {
						webView.loadUrl(url);
					}
				} catch (Exception ex) {
					log.debug("Exception showing spinner", ex);
				}
			}
		});
	}
}
