package no.qualaza.android.HentMeg.WebAppInterface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import no.qualaza.android.HentMeg.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage notifications (spinner, etc) with HTML5 WebView pages.
 */
public class NotificationsObject {
    private final ProgressDialog progressDialog;
    private final FragmentActivity context;
    
    private static final String TRACE_PREFIX = "NotificationsObject.";
    private static Logger log=LoggerFactory.getLogger("HentMeg");
    
    public NotificationsObject(FragmentActivity ctx){
        this.context = ctx;
        // A single dialog is reused for every spinner, so at most one is visible at a time.
        progressDialog = new ProgressDialog(ctx);
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the NotificationsObject";
    }
    
    //Shows an info box to the user (semi transparent)
    @JavascriptInterface
    public void showInfo(String message) {
        // Makes a Toast directly on the caller's thread. Calls from the JavaScript bridge come in
        // on a non-UI thread.
        log.info(message);
        int duration=Toast.LENGTH_SHORT;
        Toast toast=Toast.makeText(context,message, duration);
        toast.show();
    }
    
    //Shows an error to the user (blocking dialog box)
    @JavascriptInterface
    public void showError(String message) {
        log.error(message);
        final AlertDialog.Builder alertBldr=new AlertDialog.Builder(context);
        alertBldr.setMessage(message);
        alertBldr.setTitle(context.getString(R.string.error));
        alertBldr.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
          
        });
        // Bridge calls come in on a non-UI thread, so the dialog is shown on the UI thread, like
        // the spinner.
        context.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                alertBldr.show();
            }
        });
    }
    
    //Shows a spinner to the user for long running tasks
    @JavascriptInterface
    public void showSpinner(final String message) {
        log.trace("{}showSpinner({})",TRACE_PREFIX,message);
        context.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try {
                    // clearSpinner only posts the hide, so it runs after this show. A spinner that
                    // was already showing can end up hidden by it.
                    if (progressDialog !=null && progressDialog.isShowing()) clearSpinner();
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                } catch (Exception ex ) {
                    log.debug("Exception showing spinner", ex);
                }
               
            }
        });
    }
    
    //Removes the spinner again
    @JavascriptInterface
    public void clearSpinner() {
        log.trace("{}clearSpinner()",TRACE_PREFIX);
        context.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if (progressDialog !=null) {
                    try {
                        // hide() keeps the dialog attached so it can be reused by showSpinner,
                        // unlike dismiss().
                        progressDialog.hide();
                    } catch (Exception ex) {
                        log.debug("Exception hiding spinner", ex);
                    }
                }
            }
        });
    }
}
