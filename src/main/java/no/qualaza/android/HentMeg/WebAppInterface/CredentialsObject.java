/*
 * Keeps the user name, the password and a remember flag as strings in a private shared-preferences
 * file named by STORAGE_NAME, and lets the web page read, write and clear them. Each getter and
 * setter goes through getData or setData. getBasicCredentials joins the two stored values into an
 * HTTP Basic header value.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import no.qualaza.android.HentMeg.AndroidApplication;

public class CredentialsObject {
	private Context context;
	public static final String STORAGE_NAME="HentMegCredentialsStorage";
	
	public CredentialsObject(Context context) {
		this.context = context;
	}
	
	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the credentialsObject";
	}
	
	private String getData(String key) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		// Returns null for a key that was never stored or was removed by reset.
		return mySharedPreferences.getString(key, null);
	}
	
	private void setData(String key, String data) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		edit.putString(key, data);
		// commit writes synchronously, so a get right after a set sees the new value.
		edit.commit();
	}
	
	@JavascriptInterface
	public String getUserName() {
		return getData("UserName");
	}

	@JavascriptInterface
	public void setUserName(String userName) {
		setData("UserName", userName);
	}
	
	@JavascriptInterface
	public String getPassword() {
		return getData("Password");
	}
	
	@JavascriptInterface
	public void setPassword(String pwd) {
		setData("Password", pwd);
	}
	
	public boolean isRemember() {
		boolean result = false;
		String data = getData("remember");
		if (data != null && data.equalsIgnoreCase("true")) {
			result = true;
		}
		return result;
	}

	@JavascriptInterface
	public void setRemember(boolean value) {
		String data;
		if (value) {
			data = "true";
		}
		else {
			data = "false";
		}
		setData("remember", data);
	}

	@JavascriptInterface
	public String getBasicCredentials() {
		String result = null;
		String userName = getUserName();
		String pwd = getPassword();
		// Both values must be present, though empty strings still count. With user "a" and
		// password "b" the result is "Basic YTpi".
		if (userName != null && pwd != null) {
			StringBuilder sbresult = new StringBuilder("Basic ");
			sbresult.append(AndroidApplication.getInstance().getWrapperBase64Object().encode(userName+":"+pwd));
			result = sbresult.toString();
		}
		return result;
	}
	
	@JavascriptInterface
	public void reset() {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		// Removes every key in the file, including the remember flag.
		edit.clear();
		edit.commit();
	}
	
	
}
