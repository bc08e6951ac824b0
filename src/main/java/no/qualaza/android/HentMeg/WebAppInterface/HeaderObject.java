package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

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
	public void setText(String text) {
	}
}
