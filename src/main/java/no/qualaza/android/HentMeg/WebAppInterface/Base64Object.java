/*
 * Converts strings to and from Base64 for the web page. Encoding takes the string's bytes in the
 * platform default charset and returns one unbroken line, and decoding turns the decoded bytes
 * back into a string the same way.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Object {
	private static final String TRACE_PREFIX = "Base64Object.";

	private static Logger log = LoggerFactory.getLogger("HentMeg");
	
	
	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the Base64Object";
	}
	
	@JavascriptInterface
	public String encode(String source) {
		// The source may hold credentials, so it is not logged
		log.trace("{}encode()", TRACE_PREFIX);
		
		// NO_WRAP keeps the output on one line so it can go straight into a header; "a:b" encodes
		// to "YTpi".
		return Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
	}
	
	@JavascriptInterface
	public String decode(String source) {
		log.trace("{}decode({})", TRACE_PREFIX, source);
		
		return new String(Base64.decode(source, Base64.DEFAULT));
	}
}
