/*
 * Lets the web page start an image upload by asking the user for a camera photo or a picked image.
 * uploadImage saves the full target URL and the page's callback name in fields that the getters
 * return, then shows a dialog with three choices. The first two choices start an activity for
 * result with their own MainActivity request code, so the results come back to that activity's
 * onActivityResult under those codes.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import no.qualaza.android.HentMeg.AndroidApplication;
import no.qualaza.android.HentMeg.MainActivity;
import no.qualaza.android.HentMeg.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageObject {

	private static final String TAG = "HentMeg";
	
	private FragmentActivity fragmentActivity = null;

	private static final String TRACE_PREFIX = "ImageObject.";

	private static Logger log = LoggerFactory.getLogger("HentMeg");

	private String targetUrl;
	private String callback;

	public ImageObject(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}
	
	public String getCallback() {
		return callback;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
	
	@JavascriptInterface
	public void uploadImage(String url, String callback) {
		log.trace("{}uploadImage({},{})", TRACE_PREFIX, url, callback);
		targetUrl = AndroidApplication.getInstance().getConfigObject().getServerUrl() + url;
		this.callback = callback;
		
		final CharSequence[] items = {  fragmentActivity.getString(R.string.takePhoto),
										fragmentActivity.getString(R.string.choosePhoto), 
										fragmentActivity.getString(R.string.cancel) };
		final AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
		builder.setTitle(fragmentActivity.getString(R.string.addPhoto));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        // Indexes follow the items array: 0 takes a photo, 1 picks one and 2 cancels.
		        if (item == 0) {
		            Intent photoIntent = new Intent(
		                    MediaStore.ACTION_IMAGE_CAPTURE
		                    );
		            fragmentActivity.startActivityForResult(photoIntent, MainActivity.REQUESTCODE_CAPTUREIMAGE);
		            
		        } else if (item == 1) {
		        	Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		        	// Show only images, no videos or anything else
		        	photoPickerIntent.setType("image/*");
		        	// CATEGORY_OPENABLE limits the picker to content that can be opened as a
		        	// stream.
		        	photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		        	fragmentActivity.startActivityForResult(photoPickerIntent, MainActivity.REQUESTCODE_SELECTIMAGE);
		        } else {
		            // Cancel only closes the dialog, and targetUrl and callback keep the values
		            // from this call.
		            dialog.dismiss();
		        }
		    }
		});
		// Bridge calls come in on a non-UI thread, so the dialog is shown on the UI thread.
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
		
	}
}
