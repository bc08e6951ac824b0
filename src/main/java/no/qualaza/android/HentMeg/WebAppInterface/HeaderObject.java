package no.qualaza.android.HentMeg.WebAppInterface;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Lets the page set the activity title. The context must be an Activity, or setText throws
 * ClassCastException.
 */
public class HeaderObject {
	Context context;

	public HeaderObject(Context context) {
		this.context = context;
	}

	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the HeaderObject";
	}
	
	@JavascriptInterface
	public void setText(final String text) {
		// Called from the JavaScript thread; the title is set on the UI thread.
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setTitle(text);
			}
		});
	}
}
