/*
 * Null-safe emptiness test for strings; whitespace-only strings count as non-empty.
 */
package no.qualaza.android.HentMeg.utils;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

}
