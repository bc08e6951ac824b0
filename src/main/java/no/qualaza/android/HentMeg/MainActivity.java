/*
 * Hosts the HTML app shipped in the APK assets inside a WebView and gives page scripts access to
 * native bridge objects kept in the AndroidApplication singleton. Page navigation passes through
 * the WebViewClient: tel: links open the dialer, other URLs are recorded as the active menu URL,
 * and internal: URLs go to showURL, which runs a fixed set of commands (settings, log view, test
 * page, debug flags, test mode, back navigation) or loads raw HTML. Push broadcasts reach the page
 * through a JavaScript callback named by the messages object, or they reload the active page.
 * Picked or captured images are JPEG-compressed and PUT to a server by CallRestService, which then
 * calls a page callback. onCreate must set the layout, then build the WebView, then create the
 * bridge objects, then register them, because each step reads what the one before it produced.
 */
package no.qualaza.android.HentMeg;

import static no.qualaza.android.HentMeg.CommonUtilities.DISPLAY_MESSAGE_ACTION;
import static no.qualaza.android.HentMeg.CommonUtilities.DISPLAY_NOTIFICATION_ACTION;
import static no.qualaza.android.HentMeg.CommonUtilities.EXTRA_MESSAGE;
import static no.qualaza.android.HentMeg.CommonUtilities.SENDER_ID;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import no.qualaza.android.HentMeg.WebAppInterface.Base64Object;
import no.qualaza.android.HentMeg.WebAppInterface.ConfigObject;
import no.qualaza.android.HentMeg.WebAppInterface.CredentialsObject;
import no.qualaza.android.HentMeg.WebAppInterface.DialogsObject;
import no.qualaza.android.HentMeg.WebAppInterface.HeaderObject;
import no.qualaza.android.HentMeg.WebAppInterface.I18nObject;
import no.qualaza.android.HentMeg.WebAppInterface.ImageObject;
import no.qualaza.android.HentMeg.WebAppInterface.MapObject;
import no.qualaza.android.HentMeg.WebAppInterface.MenuObject;
import no.qualaza.android.HentMeg.WebAppInterface.MessagesObject;
import no.qualaza.android.HentMeg.WebAppInterface.NavigationObject;
import no.qualaza.android.HentMeg.WebAppInterface.NotificationsObject;
import no.qualaza.android.HentMeg.WebAppInterface.ServiceObject;
import no.qualaza.android.HentMeg.WebAppInterface.StateObject;
import no.qualaza.android.HentMeg.WebAppInterface.StorageObject;
import no.qualaza.android.HentMeg.WebAppInterface.UtilObject;
import no.qualaza.android.HentMeg.utils.RestClient;
import no.qualaza.android.HentMeg.utils.StringUtil;

import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends ActionBarActivity implements
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener {
  private static final String  FILE_PREFIX              = "file:///android_asset/SharedWeb/";

  /**
   * Request codes that onActivityResult switches on: camera capture, image selection and node
   * selection. A result with any other code is ignored.
   */
  public static final int REQUESTCODE_CAPTUREIMAGE = 97;
  public static final int REQUESTCODE_SELECTIMAGE = 98;
  public static final int REQUESTCODE_SELECTNODE = 99;
  
  /**
   * One logger named "HentMeg" serves this activity, its anonymous clients and receivers, and
   * CallRestService.
   */
  private static Logger                 log                     = LoggerFactory.getLogger("HentMeg");
  /**
   * Assigned in onCreate from initWebView and null before that, which is why the broadcast and
   * refresh paths test it before use.
   */
  WebView                   _webView;

  // For DEBUG
  WebViewClient             _webViewClient                      = new WebViewClient() {

                                                                  // Returning true tells the WebView the URL was
                                                                  // handled here and must not be loaded; returning
                                                                  // false lets the WebView load it as usual. tel: URLs
                                                                  // go to the dialer. Every other URL is first stored
                                                                  // as the menu's active URL, and internal: URLs are
                                                                  // then handed to showURL with clearHistory false.
                                                                  public boolean shouldOverrideUrlLoading(
                                                                      WebView view, String url) {
                                                                    // Stays false for ordinary http or file URLs, so the
                                                                    // WebView loads them itself.
                                                                    boolean WeAreDone = false;

                                                                    log.trace(
                                                                        "Navigating to:{}", url);

                                                                    // These debug toasts appear only while the show-url
                                                                    // flag is set, which internal:debugOn and
                                                                    // internal:debugOff in showURL switch.
                                                                    if (AndroidApplication.getInstance().isShowUrl()) {
                                                                      Context context = getApplicationContext();
                                                                      int duration = Toast.LENGTH_SHORT;

                                                                      Toast toast = Toast
                                                                          .makeText(
                                                                              context,
                                                                              "Navigating to:"
                                                                                  + url,
                                                                              duration);
                                                                      toast.show();
                                                                    }

                                                                    // ACTION_DIAL opens the dialer with the number
                                                                    // filled in and does not place the call; for example
                                                                    // tel:12345 shows 12345 in the dialer.
                                                                    if (url
                                                                        .startsWith("tel:")) {
                                                                      Intent intent = new Intent(
                                                                          Intent.ACTION_DIAL,
                                                                          Uri.parse(url));
                                                                      startActivity(intent);
                                                                      WeAreDone = true;
                                                                    } else {
                                                                      // remember active menu
                                                                      AndroidApplication.getInstance().getWrapperMenuObject().setActiveUrl(url);
                                                                      
                                                                      // The WebView cannot load internal: URLs itself, so
                                                                      // showURL runs them as commands. The active menu URL
                                                                      // has already been set to the internal: URL at this
                                                                      // point.
                                                                      if (url.startsWith("internal:")) {
                                                                        showURL(
                                                                            url,
                                                                            false);
                                                                        WeAreDone = true;
                                                                      }
                                                                    }

                                                                    return WeAreDone;

                                                                  }

                                                                  // Used only for trace logging and an optional toast.
                                                                  // Returning null means no substitute response is
                                                                  // given, so the WebView fetches every resource
                                                                  // normally.
                                                                  public WebResourceResponse shouldInterceptRequest(
                                                                      WebView view,
                                                                      String url) {
                                                                    log.trace(
                                                                        "Requesting resource:{}",
                                                                        url);

                                                                    if (AndroidApplication.getInstance()
                                                                        .isShowResource()) {
                                                                      Context context = getApplicationContext();
                                                                      int duration = Toast.LENGTH_SHORT;

                                                                      Toast toast = Toast
                                                                          .makeText(
                                                                              context,
                                                                              "Requesting resource:"
                                                                                  + url,
                                                                              duration);
                                                                      toast.show();
                                                                    }
                                                                    return null;
                                                                  }

                                                                  // Replaces the fixed title set in onCreate with the
                                                                  // loaded page's own title.
                                                                  public void onPageFinished(
                                                                      WebView view,
                                                                      String url) {
                                                                    log.trace(
                                                                        "onPageFinished:{}",
                                                                        url);

                                                                    super
                                                                        .onPageFinished(
                                                                            view,
                                                                            url);
                                                                    setTitle(view
                                                                        .getTitle());
                                                                  }

                                                                  // Only watches key events for the optional debug
                                                                  // toast. Returning false leaves every key with the
                                                                  // WebView, so page input and the activity's
                                                                  // onKeyDown still receive them.
                                                                  @Override
                                                                  public boolean shouldOverrideKeyEvent(
                                                                      WebView view,
                                                                      KeyEvent event) {
                                                                    if (AndroidApplication
                                                                        .getInstance()
                                                                        .isShowKeys()) {
                                                                      Context context = getApplicationContext();
                                                                      String text = event
                                                                          .toString();
                                                                      int duration = Toast.LENGTH_SHORT;

                                                                      Toast toast = Toast
                                                                          .makeText(
                                                                              context,
                                                                              "Key event:"
                                                                                  + text,
                                                                              duration);
                                                                      toast.show();
                                                                    }
                                                                    return false;
                                                                  }
                                                                };

  /**
   * Chrome-level hooks: window-creation logging, the activity progress bar, the one-shot history
   * clear after a reset navigation, alert and console logging, and geolocation prompts.
   */
  WebChromeClient           _webChromeClient                    = new WebChromeClient() {
                                                                  // Logs the request and, with the create flag on,
                                                                  // toasts it. The result of the default
                                                                  // implementation decides whether a new window is
                                                                  // made.
                                                                  public boolean onCreateWindow(
                                                                      WebView view,
                                                                      boolean isDialog,
                                                                      boolean isUserGesture,
                                                                      Message resultMsg) {
                                                                    log.trace(
                                                                        "WebChromeClient:onCreateWindow - isDialog:{}, isUserGesture: {}",
                                                                        isDialog,
                                                                        isUserGesture);

                                                                    // Builds the toast text from both flags; for example
                                                                    // isDialog false and isUserGesture true gives
                                                                    // "Create new page - userGesture".
                                                                    if (AndroidApplication.getInstance().isShowCreate()) {
                                                                      Context context = getApplicationContext();
                                                                      StringBuilder text = new StringBuilder(
                                                                          "Create new ");
                                                                      text.append(isDialog ? "dialog"
                                                                          : "page");
                                                                      if (isUserGesture)
                                                                        text.append(" - userGesture");

                                                                      int duration = Toast.LENGTH_SHORT;

                                                                      Toast toast = Toast
                                                                          .makeText(
                                                                              context,
                                                                              text.toString(),
                                                                              duration);
                                                                      toast.show();
                                                                    }
                                                                    return super
                                                                        .onCreateWindow(
                                                                            view,
                                                                            isDialog,
                                                                            isUserGesture,
                                                                            resultMsg);
                                                                  }

                                                                  public void onProgressChanged(
                                                                      WebView view,
                                                                      int newProgress) {

                                                                    // WebView reports progress as 0 to 100, while
                                                                    // Activity.setProgress takes 0 to 10000, so the
                                                                    // value is scaled by 100; for example 50 becomes
                                                                    // 5000, a half-full bar.
                                                                    MainActivity.this
                                                                        .setProgress(newProgress * 100);

                                                                    // clear history when 100% reached 
                                                                    if (newProgress == 100 && clearHistoryOnPageLoaded){
                                                                      // showURL clears history when navigation starts, but
                                                                      // the page being left can still be in the list until
                                                                      // the new one is loaded. Clearing again once loading
                                                                      // reaches 100% leaves only the new page, so back
                                                                      // cannot return past a reset such as a logout.
                                                                      view.clearHistory();
                                                                      // Reset so that only the first page to finish after
                                                                      // a clearHistory request drops history; later loads
                                                                      // keep their back entries.
                                                                      clearHistoryOnPageLoaded=false;
                                                                      }
                                                                    
                                                                  }

                                                                  // Logs the alert text and then returns the default
                                                                  // result, so the WebView still handles the dialog in
                                                                  // its usual way.
                                                                  public boolean onJsAlert(
                                                                      WebView view,
                                                                      String url,
                                                                      String message,
                                                                      JsResult result) {

                                                                    log.debug(
                                                                        "JsAlert {}",
                                                                        message);
                                                                    return super
                                                                        .onJsAlert(
                                                                            view,
                                                                            url,
                                                                            message,
                                                                            result);
                                                                  }

                                                                  // Sends page console output to the app log at warn
                                                                  // level together with its source line number.
                                                                  public boolean onConsoleMessage(
                                                                      ConsoleMessage consoleMessage) {
                                                                    log.warn(
                                                                        "Console: {} - line {}",
                                                                        consoleMessage
                                                                            .message(),
                                                                        consoleMessage
                                                                            .lineNumber());

                                                                    return super
                                                                        .onConsoleMessage(consoleMessage);
                                                                  };

                                                                  // The third argument false means the grant is not
                                                                  // retained, so the same origin is asked about and
                                                                  // granted again on its next request.
                                                                  public void onGeolocationPermissionsShowPrompt(
                                                                      String origin,
                                                                      GeolocationPermissions.Callback callback) {
                                                                    // Always grant geolocation permission to the page
                                                                    callback.invoke(
                                                                        origin,
                                                                        true,
                                                                        false);
                                                                  }
                                                                };
  /**
   * Created and connected in onCreate, published through AndroidApplication for other components,
   * and disconnected in onDestroy. This activity receives its connection callbacks.
   */
  private LocationClient                                        mLocationClient;

  /**
   * Both receivers are built in onCreate, registered in onStart and unregistered in onStop, so
   * broadcasts reach them only between onStart and onStop.
   */
  private BroadcastReceiver     mHandleMessageReceiver;
  private BroadcastReceiver     mHandleNotificationReceiver;
  /**
   * Written by showURL and consumed by onProgressChanged when a page reaches 100%.
   */
  private boolean clearHistoryOnPageLoaded = false;
  
  

  /**
   * Fails fast with a localized error_config message that names the missing setting. onCreate uses
   * it on SENDER_ID before any GCM call.
   */
  private void checkNotNull(Object reference, String name) {
    if (reference == null) {
      throw new NullPointerException(
          getString(R.string.error_config, name));
    }
  }

  /**
   * Notifies UI to display a message.
   * 
   * @param context
   *          application's context.
   * @param message
   *          message to be displayed.
   */
  private void display(Context context, String message) {

    int duration = Toast.LENGTH_SHORT;
    Toast toast = Toast.makeText(context, message, duration);
    toast.show();

  }

  /**
   * Resolves a string resource id and shows it as a short toast; used for the image and upload
   * outcome messages.
   */
  private void displayMessage(Context context, int messageId) {
    String msg = getString(messageId);

    display(context, msg);
  }

  private void handlePushNotification(Context context, String newMessage) {
    log.trace("handlePushNotification:{}", newMessage);

    if (_webView != null) {
      String callback = AndroidApplication.getInstance().getMessagesObject().getCallback();
      StringBuilder script = new StringBuilder("javascript:");
      script.append(callback);
      script.append("(");
      // The payload is escaped by toJsStringLiteral, so quotes, parentheses or backslashes in it
      // cannot end the string literal or add statements.
      script.append(toJsStringLiteral(newMessage));
      script.append(");");
      // The script is built in every case but loaded only when a callback name is present.
      if (!StringUtil.isNullOrEmpty(callback)) {
        _webView.loadUrl(script.toString());

        if (AndroidApplication.getInstance().isShowUrl()) {
          int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, script
              .toString(), duration);
          toast.show();
        }
      } 
      // no callback. reload active page if the notification is known
      else if (PushNotification.fromString(newMessage) != PushNotification.UNDEFINED) {
        String activePage = AndroidApplication.getInstance().getWrapperNavigationObject().getActivePage();
        // The argument true also removes cached files on disk, so the following navigation fetches
        // fresh content.
        _webView.clearCache(true);
        AndroidApplication.getInstance()
            .getWrapperNavigationObject().navigateTo(
                activePage, false);
        }
    } else {
      // Before onCreate has built the WebView, the message is only logged; it is not queued for
      // later.
      log.debug(
          "handlePushNotification:{} - webview was null!", newMessage);
    }
  }

  /**
   * Creates each bridge object and stores it in the AndroidApplication singleton together with
   * savedInstanceState. Most take this activity; DialogsObject also takes _webView, so this has to
   * run after initWebView. An exception skips every setter after the one that threw and is only
   * logged, so those singleton entries are not replaced.
   */
  private void initJavascriptInterfaces(Bundle savedInstanceState) {
    try {
      AndroidApplication.getInstance().setCredentialsObject(new CredentialsObject(this),savedInstanceState);
      AndroidApplication.getInstance().setWrapperNotificationsObject(
          new NotificationsObject(this),savedInstanceState);

      AndroidApplication.getInstance().setWrapperBase64Object(new Base64Object(),savedInstanceState);

      AndroidApplication.getInstance().setWrapperHeaderObject(new HeaderObject(this),savedInstanceState);

      AndroidApplication.getInstance().setWrapperServiceObject(
          new ServiceObject(this),savedInstanceState);

      AndroidApplication.getInstance().setWrapperStateObject(new StateObject(this),savedInstanceState);
      AndroidApplication.getInstance().setWrapperStorageObject(
          new StorageObject(this),savedInstanceState);

      AndroidApplication.getInstance().setWrapperMenuObject(new MenuObject(this),savedInstanceState);
      AndroidApplication.getInstance().setWrapperDialogsObject(
          new DialogsObject(_webView, this),savedInstanceState);

      AndroidApplication.getInstance().setMessagesObject(new MessagesObject(this),savedInstanceState);
      AndroidApplication.getInstance().setUtilObject(new UtilObject(),savedInstanceState);
      AndroidApplication.getInstance().setWrapperMapObject(new MapObject(this),savedInstanceState);
      AndroidApplication.getInstance().setWrapperNavigationObject(
          new NavigationObject(this),savedInstanceState);

      AndroidApplication.getInstance().setI18nObject(new I18nObject(this),savedInstanceState);
      AndroidApplication.getInstance().setConfigObject(new ConfigObject(this),savedInstanceState);

      AndroidApplication.getInstance().setImageObject(new ImageObject(this),savedInstanceState);

    } catch (Exception ex) {
      // Logged at warn level and not rethrown, so onCreate carries on and registers whatever
      // objects the singleton returns.
      log.warn(
          "Exception initializing app: {}", ex);
    }
  }

  /**
   * Exposes each stored bridge object to page scripts as a global under the given name, for
   * example the credentials object as ZZwrapperCredentials. It reads the objects back from the
   * singleton, so initJavascriptInterfaces must run first.
   */
  private void addJavascriptInterfaces() {
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getCredentialsObject(),
        "ZZwrapperCredentials");

    _webView.addJavascriptInterface(AndroidApplication.getInstance()
        .getWrapperNotificationsObject(), "ZZwrapperNotifications");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperBase64Object(),
        "ZZwrapperBase64");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperHeaderObject(),
        "ZZwrapperHeader");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperServiceObject(),
        "ZZwrapperService");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperStateObject(),
        "ZZwrapperState");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperStorageObject(),
        "ZZwrapperStorage");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperMenuObject(),
        "ZZwrapperMenu");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getUtilObject(), "ZZwrapperUtil");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperDialogsObject(),
        "ZZwrapperDialogs");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getMessagesObject(),
        "ZZwrapperMessages");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperMapObject(), "ZZwrapperMap");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getWrapperNavigationObject(),
        "ZZwrapperNavigation");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getI18nObject(), "ZZwrapperI18n");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getConfigObject(), "ZZwrapperConfig");
    _webView.addJavascriptInterface(AndroidApplication.getInstance().getImageObject(), "ZZwrapperImage");
  }

  /**
   * Requests a GCM registration only when no registration id is stored; an existing id is kept as
   * is. Registration runs asynchronously, and this method does not wait for it.
   */
  private void initGoogleCloudMessaging() {
    log.trace("initGoogleCloudMessaging");

    final String regId = GCMRegistrar
        .getRegistrationId(this);

    log.debug(
        "GCMRegistrar.getRegistrationId returned: {}", regId);

    if (regId.equals("")) {
      // register GCM

      log.debug("GCMRegistrar.register{}",
          SENDER_ID);

      GCMRegistrar.register(this, SENDER_ID);
    }
  }

  /**
   * Looks up the WebView in the current layout, so setContentView must already have run. It turns
   * on DOM storage, geolocation and JavaScript, turns off form-data saving and the cache, attaches
   * both clients, and restores the back/forward state from the bundle when one is given.
   */
  @SuppressLint( { "NewApi", "SetJavaScriptEnabled" })
  private WebView initWebView(Bundle savedInstanceState) {
    log.trace("initWebView {}", savedInstanceState);

    WebView webView = (WebView) findViewById(R.id.webView);

    WebSettings webSettings = webView.getSettings();
    webSettings.setDomStorageEnabled(true);
    webSettings.setGeolocationEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSaveFormData(false);
    // Password saving is switched off only below API level 18; from 18 on this setter is not
    // called.
    if (Build.VERSION.SDK_INT < 18) {
      webSettings.setSavePassword(false);
    }
    // Every load skips the HTTP cache, so pages and scripts come fresh from their source.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setAllowUniversalAccessFromFileURLs(true);
    }

    webSettings.setBuiltInZoomControls(false);
    webSettings.setDefaultTextEncodingName("UTF-8");

    webView.setWebViewClient(_webViewClient);

    webView.setWebChromeClient(_webChromeClient);
    // Restores the back/forward list written by onSaveInstanceState. A failure is logged, and the
    // WebView then starts with no history.
    if (savedInstanceState != null) {
      try {
        webView.restoreState(savedInstanceState);
      } catch (Exception ex) {
        log.warn(
            "Exception reinitializing webview:{}", ex);
      }
    }

    return webView;
  }

  /**
   * Handles results from the camera, the image picker and the node picker. Each case acts only on
   * RESULT_OK, so cancelled results do nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent returnedIntent) {
    log.trace("onActivityResult - requestCode:{}, resultCode: {}", requestCode, resultCode);
    
    super.onActivityResult(requestCode, resultCode, returnedIntent); 
    switch(requestCode) { 
      case REQUESTCODE_CAPTUREIMAGE:  
        // Uploads only when the returned intent carries a bitmap under the extra "data".
        if(resultCode == RESULT_OK){  
          if (returnedIntent.hasExtra("data")) {
            Bitmap bitmap = null;
            try {
              // If the extra is not a Bitmap, the cast fails and is logged; bitmap stays null and
              // nothing is uploaded.
              bitmap = (Bitmap) returnedIntent.getExtras().get("data");
            } catch (Exception ex) {
              log.error("Error capturing image", ex);
            };

            if (bitmap != null) {
              uploadImage(bitmap);
              }
          }
        }
        break;
      case REQUESTCODE_SELECTIMAGE:
        if(resultCode == RESULT_OK){
          InputStream stream = null;
          try {
            // Opens the picked content URI through the content resolver. FileNotFoundException
            // shows the invalid_image toast and leaves stream null, so the block below is skipped.
            stream = getContentResolver().openInputStream(returnedIntent.getData());
          } catch (FileNotFoundException e) {
            log.error("Exception reading image data stream", e);
            displayMessage(this, R.string.invalid_image);
          };
          if (stream != null) {
                // The stream is closed right after decoding. A failure to close is only logged and
                // does not stop the upload.
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                try {
                  stream.close();
                } catch (IOException e) {
                  log.debug("Exception closing image data stream", e);
                }
                uploadImage(bmp);
            }
        }
        break;
      case REQUESTCODE_SELECTNODE:
        if(resultCode == RESULT_OK){
          StringBuilder response = new StringBuilder();
          String nodeId = returnedIntent.getStringExtra("NodeSelected");
          String callback = returnedIntent.getStringExtra("callback");
          response.append(nodeId);
          StringBuilder script = new StringBuilder("javascript:").append(callback).append("(").append(toJsStringLiteral(response.toString())).append(");");
          log.debug("call {}", script);
          _webView.loadUrl(script.toString());
        }
      }
  }

  private static String toJsStringLiteral(String value) {
    String text = String.valueOf(value);
    // The capacity is only a starting size; each escaped character adds six characters, and the
    // builder grows as needed.
    StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
      }
    }
    return sb.append('"').toString();
  }

  /**
   * Dumps a bundle's entries at trace level and recurses into nested bundles with the key appended
   * to the heading; for example heading "saved" with nested bundle key "a" logs its entries under
   * "saveda". Checking isTraceEnabled first skips the walk when trace logging is off.
   */
  private void logBundle(String heading, Bundle bundle) {
    if (bundle != null && log.isTraceEnabled()) {
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = bundle.get(key);            
            if (value instanceof Bundle) {
              logBundle(heading + key, (Bundle) value);
            } else {
              log.trace(heading + ":{}={}", key, bundle.get(key));
            }
        }
    }
   }
  
   
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The saved state is logged before super.onCreate runs.
    log.trace("onCreate({})", savedInstanceState);
    logBundle("savedInstanceState", savedInstanceState);
    
    super.onCreate(savedInstanceState);

    // Initiate location tracking
    mLocationClient = new LocationClient(this, this, this);
    // connect returns at once. onConnected or onConnectionFailed later only log the outcome, and
    // the client is also published through AndroidApplication.
    mLocationClient.connect();
    AndroidApplication.getInstance().setLocationClient(mLocationClient);

    // In test mode, the log level comes from the default shared preference "logLevel", which falls
    // back to "TRACE" when it is unset.
    if (AndroidApplication.getInstance().isTestMode()) {
      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      String logLevel = pref.getString("logLevel" , "TRACE");

      AndroidApplication.getInstance().setLogLevel(logLevel);
      }
    
    // Version details are logged only on a fresh start, not when the activity is recreated from
    // saved state. If either lookup throws, including when no meta-data is present, "unknown
    // version" is logged; this comes after the version line when the first lookup worked.
    if (savedInstanceState == null) {
      try {
        PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        log.info("HentMeg started - version {}- buildNo:{}",
            pInfo.versionName, pInfo.versionCode);
        ActivityInfo ai = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        log.debug("changeSet:{}",
            ai.metaData.get("no.qualaza.android.HentMeg.version"));
      } catch (Exception ex) {
        log.info("HentMeg started - unknown version");
      }     
    }

    // Stays as the title until onPageFinished sets the page's own title.
    this.setTitle("HentMeg Android Application");

    // Create a receiver to handle the display message action
    mHandleMessageReceiver = new BroadcastReceiver() {
      // Shows the broadcast's EXTRA_MESSAGE text as a toast.
      public void onReceive(Context context, Intent intent) {
        String newMessage = intent.getExtras().getString(
            EXTRA_MESSAGE);
        display(context, newMessage);
      }
    };
    // Create a receiver to handle the display notification action
    mHandleNotificationReceiver = new BroadcastReceiver() {

      // Passes the broadcast's EXTRA_MESSAGE payload to handlePushNotification, which sends it to
      // the page or reloads it.
      public void onReceive(Context context, Intent intent) {
        String newMessage = intent.getExtras().getString(
            EXTRA_MESSAGE);
        handlePushNotification(context, newMessage);

      }
    };
    
    // These checks come before setContentView. The GCMRegistrar checks throw when the device or
    // the manifest cannot support GCM, and that ends onCreate before any UI is built.
    checkNotNull(SENDER_ID, "SENDER_ID");
    GCMRegistrar.checkDevice(this);
    GCMRegistrar.checkManifest(this);
    // Must come before initWebView, which finds the WebView in this layout.
    setContentView(R.layout.main);
    
    // Built before the bridge objects because DialogsObject is constructed with this WebView.
    _webView = initWebView(savedInstanceState);

    // register objects to be accessed by js in webview
    initJavascriptInterfaces(savedInstanceState);
    // Registers the objects just created; the page reaches them under the ZZwrapper names.
    addJavascriptInterfaces();
    
    // Drawer views from the layout. Item clicks go to DrawerItemClickListener, and the toggle ties
    // the action bar home button to the drawer.
    mDrawerLayout = (DrawerLayout) findViewById(R.id.inner_content);
    mDrawerList = (ListView) findViewById(R.id.left_drawer);

    // Set the list's click listener
    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    // Customize our action bar action view
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){
      /** Called when a drawer has settled in a completely closed state. */
      public void onDrawerClosed(View view) {
        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
      }

      /** Called when a drawer has settled in a completely open state. */
      public void onDrawerOpened(View drawerView) {
        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
      }
    };
    // Shows the drawer indicator in place of the up arrow.
    mDrawerToggle.setDrawerIndicatorEnabled(true);

    // Set the drawer toggle as the DrawerListener
    mDrawerLayout.setDrawerListener(mDrawerToggle);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    mDrawerToggle.syncState();

    // With DISPLAY_HOME_AS_UP set, home touches reach onOptionsItemSelected, where mDrawerToggle
    // uses them to open or close the drawer.
    ActionBar actionBar = getActionBar();    
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    
    // Runs after the UI is set up; the registration request itself is asynchronous.
    initGoogleCloudMessaging();
    
    // Chooses the starting menu. When state is restored and a menu is already active, the drawer
    // is rebuilt from it. Otherwise stored basic credentials select loggedInMenu, and no
    // credentials select notLoggedInMenu; for example a fresh start with saved credentials opens
    // loggedInMenu.
    if (savedInstanceState != null && AndroidApplication.getInstance().getWrapperMenuObject().getActive() != null) {
      log.debug("Initializing left drawer menu");
      AndroidApplication.getInstance().getWrapperMenuObject().initLeftDrawer();
    } else if (AndroidApplication.getInstance().getCredentialsObject().getBasicCredentials()!= null) {
      log.debug("Starting with logged-in menu");
      AndroidApplication.getInstance().getWrapperMenuObject().changeTo("loggedInMenu");
    }
    else {
      log.debug("Starting with not-logged-in menu");
      AndroidApplication.getInstance().getWrapperMenuObject().changeTo("notLoggedInMenu");
      }

  }

  /**
   * Relies on mDrawerLayout and mDrawerList set in onCreate. The drawer open and close callbacks
   * call invalidateOptionsMenu, so this runs again whenever the drawer settles.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

      boolean visible = !mDrawerLayout.isDrawerOpen(mDrawerList);
      // hide refresh button while the drawer is open
      (menu.findItem(R.id.menu_refresh)).setVisible(visible);
      
      return super.onPrepareOptionsMenu(menu);
  }

  
  
  /**
   * Balances the connect in onCreate; the disconnected client is not reused afterwards.
   */
  @Override
  protected void onDestroy() {
    // Disconnecting the client invalidates it.
    mLocationClient.disconnect();
    super.onDestroy();
  }

  /**
   * Application state is written first and the WebView's back/forward list after it, in the same
   * bundle. onCreate passes this bundle both to the bridge setters and to initWebView's
   * restoreState.
   */
  @Override
  // save app specific state
  protected void onSaveInstanceState(Bundle outState) {
    log.trace( "onSaveInstanceState({})", outState);

   super.onSaveInstanceState(outState);
    
   AndroidApplication.getInstance().saveState(outState);
    if (_webView != null) {
      // save webview specific state
      _webView.saveState(outState);
    }
  }

  /**
   * Registers both receivers while the activity is visible, then reloads the page if the
   * application has flagged that a refresh is needed. refreshCurrentPage clears that flag.
   */
  @Override
  protected void onStart() {
  log.trace("onStart");
  
  super.onStart();
  // Register receiver for the display message action
  if (mHandleMessageReceiver != null) {
    registerReceiver(
        mHandleMessageReceiver,
        new IntentFilter(DISPLAY_MESSAGE_ACTION));
  }
  // Register receiver for the display notification action
  if (mHandleNotificationReceiver != null) {
    registerReceiver(mHandleNotificationReceiver, new IntentFilter(
        DISPLAY_NOTIFICATION_ACTION));
  }

    if (AndroidApplication.getInstance().isRefreshNeeded()){
      refreshCurrentPage();
      }
  }


  /**
   * Unregisters what onStart registered. Broadcasts sent while the activity is stopped are not
   * seen by these receivers.
   */
  @Override
  protected void onStop() {
  log.trace("onStop");

  if (mHandleMessageReceiver != null) {
    unregisterReceiver(mHandleMessageReceiver);
  }
  if (mHandleNotificationReceiver != null) {
    unregisterReceiver(mHandleNotificationReceiver);
  }
  super.onStop();
  }

  /**
   * setIntent replaces the launch intent, so processExtraData, which reads getIntent, sees the new
   * extras and not the old ones.
   */
  @Override
  // re-attached activity with new intent while a previous instance was running.
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    setIntent(intent);
    
    // pull out url and load corresponding page
    processExtraData();
  }

  // Simulate reload and clear cache
  private void refreshCurrentPage() {
    
    // Clears the cache, including files on disk, and reloads the current URL, with the
    // notification spinner shown around the call.
    if (_webView != null) {
      AndroidApplication.getInstance().getWrapperNotificationsObject().showSpinner("refresh");
      
      _webView.clearCache(true);
      _webView.reload();
      
      AndroidApplication.getInstance().getWrapperNotificationsObject().clearSpinner();
      
    }
    
    // Cleared even without a WebView, so onStart does not keep retrying.
    AndroidApplication.getInstance().setRefreshNeeded(false);
  }

  private void processExtraData() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    
    if (extras != null) {
    
      // process url - if present - notice use of clearHistory (allows for reset to main pages from child pages)
        String url = extras.getString("url");
        if (url != null && url.length()>0) 
        {
          boolean dropHistory = extras.getBoolean( "clearHistory" );
          
          //if no protocol, load internal page
          if (url.indexOf(":")<0) {
          url = FILE_PREFIX + url;
          }

          // handle internal refresh
          if (url.equalsIgnoreCase("internal:refresh")){
              refreshCurrentPage();
          } else {
              showURL(url, dropHistory);
            }
        } 

    }
  }

  /**
   * Display URL in webview
   * @param url The URL to be displayed 
   * @param clearHistory - clear history and don't allow back navigation (e.g. user logged out. History cleared, and back navigation not allowed)
   */
  public void showURL(String url, boolean clearHistory) {
    // Loads a URL or runs an internal: command. When clearHistory is set, the history is cleared
    // before and after loading, and once more when the page reaches 100%.
    log.trace("showURL({}) - clearHistory:{}", url, clearHistory);

    if (_webView != null) {
      // Any spinner still showing from the previous action is removed at the start of each
      // navigation.
      AndroidApplication.getInstance().getWrapperNotificationsObject().clearSpinner();
      this.clearHistoryOnPageLoaded = clearHistory;
      if (clearHistory) { 
        // Blanks the current content so the old page is not seen while the new one loads.
        _webView.clearView();
        _webView.clearHistory();
      }
      
      // The text after "internal:" picks the command; for example "internal:settings" opens
      // SetPreferenceActivity. Command names match exactly, except that any text starting with
      // "alert" runs as javascript: plus that text and any text starting with "navigateBack" steps
      // back. Anything not matched is loaded as HTML, replacing the current page under its own
      // URL.
      if (url.startsWith("internal:")) {
        String s = url.substring("internal:".length());
        if ( s.equals("settings") ) {
          Intent i = new Intent(this, SetPreferenceActivity.class);
          startActivity(i);
        } else if  ( s.equals("showlog") ) {
          Intent i = new Intent(this, LogViewActivity.class);
          startActivity(i);
        } else if  ( s.equals("test") ) {
            showTestPage();
        } else if  ( s.equals("refresh") ) {
          refreshCurrentPage();
        } else if  ( s.equals("debugOn") ) {
          // Turns on all four debug toasts used by the WebView and chrome clients; debugOff turns
          // all four off.
          AndroidApplication.getInstance().setShowCreate(true);
          AndroidApplication.getInstance().setShowKeys(true);
          AndroidApplication.getInstance().setShowResource(true);
          AndroidApplication.getInstance().setShowUrl(true);
        } else if  ( s.equals("debugOff") ) {
          AndroidApplication.getInstance().setShowCreate(false);
          AndroidApplication.getInstance().setShowKeys(false);
          AndroidApplication.getInstance().setShowResource(false);
          AndroidApplication.getInstance().setShowUrl(false);
        } else if  ( s.equals("testModeOff") ) {
          // Updates both the stored and the current test-mode setting, then rebuilds the menus so
          // they match the new mode.
          AndroidApplication.getInstance().enableTestMode(false);
          AndroidApplication.getInstance().setTestMode(false);
          // make sure hamburger menu (and all other menus) are reloaded correctly
          AndroidApplication.getInstance().getWrapperMenuObject().initMenus();
        }  else if  ( s.equals("testModeOn") ) {
          AndroidApplication.getInstance().enableTestMode(true);
          AndroidApplication.getInstance().setTestMode(true);
          // make sure hamburger menu (and all other menus) are reloaded correctly
          AndroidApplication.getInstance().getWrapperMenuObject().initMenus();
      }  else if  ( s.startsWith("alert") ) {
        // alert
          _webView.loadUrl("javascript:" +s );
        
      }   else if  ( s.startsWith("navigateBack") ) {
        // Steps back past javascript: entries left by callback scripts to the nearest real page
        // and records it as the active page. For example, with [a.html, javascript:cb(), b.html]
        // and the current index at 2, index 1 is skipped, a.html at index 0 is chosen, and the
        // WebView moves -2.
        if (_webView.canGoBack()) {
          
          // When every earlier entry is a javascript: URL, no page is found; the move stays one
          // step back and the active page is left as it was.
          int stepsToMove = -1;
          
          WebBackForwardList bfl = _webView.copyBackForwardList();
          // locate first previous page that is NOT a javascript:response
          int currentIx = bfl.getCurrentIndex();
          for (int i = currentIx; i >0;) {
            i--;
            WebHistoryItem historyItem = bfl.getItemAtIndex(i);
            // The original URL is preferred, which keeps the requested address; the final URL is
            // used only when no original URL exists.
            String historyItemAsString = historyItem.getOriginalUrl();
            if (historyItemAsString==null)
              historyItemAsString = historyItem.getUrl();
            if (!historyItemAsString.startsWith("javascript:")) {
              stepsToMove = i-currentIx;
              AndroidApplication.getInstance().getWrapperNavigationObject().setActivePage(historyItemAsString);
              break;
              }
            }
          _webView.goBackOrForward(stepsToMove);
        } else {
          // With no WebView history, the navigation object's previous page is opened. When none is
          // recorded, the menu's default target is opened instead.
          String previousPage = AndroidApplication.getInstance().getWrapperNavigationObject().getPreviousPage();
          if (previousPage ==null || previousPage.isEmpty()) {
              log.debug("Webview cannot go back. No previous page known. Navigating to default page");
              AndroidApplication.getInstance().getWrapperNavigationObject().navigateTo(AndroidApplication.getInstance().getWrapperMenuObject().getDefaultTarget(), true);
          } else {
            log.debug("Webview cannot go back. Navigating to {}", previousPage);
            AndroidApplication.getInstance().getWrapperNavigationObject().navigateTo(previousPage, false);
          }
        }
      } else {
        // assume html content - replace current page
        _webView.loadDataWithBaseURL(_webView.getUrl(), s, "text/html", "UTF-8", _webView.getUrl());
        }

      } else {
        // Non-internal URLs load directly; shouldOverrideUrlLoading does not see calls made
        // through loadUrl.
        _webView.loadUrl(url);
      }
      // Clears the entry of the page just left. The onProgressChanged flag clears history once
      // more when the new page has finished loading.
      if (clearHistory){
        _webView.clearHistory();
      }

    }  
  }

  /**
   * Builds an HTML index of the SharedWeb assets. Names ending in suite.html (matched without
   * regard to case) link as test runs; for example "MapTestSuite.html" becomes "Run Map tests".
   * Names like "Android_Camera_Demo.html" become "Android Camera Demo". Then come internal:
   * command links, version and build details, the server URL and the log settings.
   */
  private void showTestPage(){
    StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Test</title>")
    .append("<link rel=\"stylesheet\" href=\"styles/pagemain.css\" />")
    .append("</head><body>")
    .append("<h2>Test mode!</h2>")
    .append("<ul>");
    try {
      List<String> assetList = Arrays.asList(this.getAssets().list("SharedWeb"));
      for (Iterator<String> iterator = assetList.iterator(); iterator.hasNext();) {
        String fileName = iterator.next();
        if (fileName.toLowerCase(Locale.US).endsWith("suite.html")) {
          html.append("<li><a href='")
          .append(FILE_PREFIX).append(fileName).append("'>Run ")
          .append(fileName.replace("TestSuite.html"," tests").replace("Suite.html", " tests"))
          .append("</a></li>\n");
        } else if (fileName.startsWith("Android_") && fileName.endsWith(".html")  ) {
          html.append("<li><a href='")
          .append(FILE_PREFIX).append(fileName).append("'>")
          .append(fileName.replace(".html","").replace("_"," "))
          .append("</a></li>\n");
        }
      }
      // These internal: links go back through shouldOverrideUrlLoading and then into showURL's
      // command list.
      html.append("<br>")
          .append(  "<li><a href=\"internal:debugOn\">Turn debug ON</a></li>")
          .append(  "<li><a href=\"internal:debugOff\">Turn debug OFF</a></li>")
          .append("<hr>")
          .append("<li><a href=\"internal:showlog\">View log file</a></li>")
          .append("<hr>")
          .append(  "<li><a href=\"internal:testModeOff\">Turn test mode OFF</a></li>");
      
      PackageInfo pInfo;
      try {
        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        html.append("<br>Version:<i> ").append(pInfo.versionName)
            .append("</i><br>VersionCode:<i> ").append(pInfo.versionCode);

        html.append("</i><br>Build:<i> "); 
        // The build text is the activity meta-data entry under this key, read the same way as in
        // onCreate.
        ActivityInfo ai = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        html.append((String) ai.metaData.get("no.qualaza.android.HentMeg.version"));
      } catch (PackageManager.NameNotFoundException e) {
        // Only a missing package name is caught here; the page then shows "Unknown changeset!" in
        // place of the build details.
        html.append("Unknown changeset!");
      }
      html.append("</i><br>Server:<i> ").append(AndroidApplication.getInstance().getConfigObject().getServerUrl())
          .append("</i><br>Log:<i> ").append(AndroidApplication.getInstance().getLogFile())
          .append("</i><br>Log level:<i> ").append(AndroidApplication.getInstance().getLogLevel())
          .append("</i>\n");
    } catch (IOException e) {
        e.printStackTrace();
      }
    html.append("</ul></body></html>");

    if (_webView != null)
      _webView.loadDataWithBaseURL(FILE_PREFIX+"TestSuite.html", html.toString(), "text/html", "UTF-8", FILE_PREFIX+AndroidApplication.getInstance().getWrapperMenuObject().getDefaultTarget());
  }
  
  
  /**
   * Back first steps through the WebView's history and then reloads without cache. With no
   * history, back opens the default page and is consumed, unless the active page already is the
   * default page (compared without regard to case). Only in that case does back go to the system,
   * which leaves the activity.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)  ) {
      // if no more back pages in historystack within this page - always navigate to default page.
      //  and only allow exit from there.
        if (_webView.canGoBack() ) {
          _webView.goBack();
          refreshCurrentPage();
          return true;
          } else {
            // check current page is default page. If yes - exit, and if not navigate to default page
            String currentPage = AndroidApplication.getInstance().getWrapperNavigationObject().getActivePage();
            String defaultPage = AndroidApplication.getInstance().getWrapperMenuObject().getDefaultTarget();
            if (!defaultPage.equalsIgnoreCase(currentPage)) {
              AndroidApplication.getInstance().getWrapperNavigationObject().navigateTo(defaultPage, true);
              return true;
              } 
            }
    }
    return super.onKeyDown(keyCode, event);
  }

 
  // navigation drawer
  private DrawerLayout mDrawerLayout;
  /**
   * Drawer views and toggle, set in onCreate and used by the menu and click handlers below.
   */
  private ListView mDrawerList;
  private ActionBarDrawerToggle mDrawerToggle;
  /**
   * Maps the clicked item's text to a target page through the menu object, navigates there, then
   * closes the drawer.
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      String itemString = (String) parent.getItemAtPosition(position);
      String target = AndroidApplication.getInstance().getWrapperMenuObject().getTargetPage(itemString);
      AndroidApplication.getInstance().getWrapperNavigationObject().navigateTo(target, true);
      mDrawerLayout.closeDrawer(mDrawerList);
    }

  }

  /**
   * The drawer toggle gets home-button touches first. The refresh item reloads without cache, and
   * any other item goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Pass the event to ActionBarDrawerToggle, if it returns
      // true, then it has handled the app icon touch event
      if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
      }
      // Handle your other action bar items...

      switch (item.getItemId()) {
      case R.id.menu_refresh:
        refreshCurrentPage();
        break;
      default:
        return super.onOptionsItemSelected(item);
      }
      return true;
  }

  /**
   * Inflates the actionbar menu resource through the action bar helper's inflater;
   * onPrepareOptionsMenu later hides its refresh item while the drawer is open.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getActionBarHelper().getMenuInflater(getMenuInflater()).inflate(
              R.menu.actionbar, menu);
      return super.onCreateOptionsMenu(menu);
  }

  
  /**
   * Uploads one bitmap. doInBackground compresses it and sends a PUT on a worker thread, and
   * onPostExecute then runs the page callback and shows the result toast on the UI thread.
   * setBaseUrlString and setAuthorization must be called before execute.
   */
  public class CallRestService extends AsyncTask<Bitmap, Void, Void> {
    private String baseUrlString;
    private String authorization;
    private String callBackUrl = null;
    /**
     * Set to true only on an HTTP 200 response; onPostExecute picks the toast from it.
     */
    boolean uploadedOk = false;
    
    /**
     * @param baseUrlString the baseUrlString to set
     */
    public void setBaseUrlString(String baseUrlString) {
      this.baseUrlString = baseUrlString;
    }


    /**
     * @param authorization the authorization to set
     */
    public void setAuthorization(String authorization) {
      this.authorization = authorization;
    }

    @Override
    protected void onPostExecute(Void result) {
      // callBackUrl is set only after a successful upload, so after a failure no script runs and
      // only upload_failed is shown.
      if (callBackUrl != null && !callBackUrl.isEmpty()){
        log.debug("call {}", callBackUrl);
        _webView.loadUrl(callBackUrl);
      }
      
      if (uploadedOk) {
        displayMessage(MainActivity.this, R.string.upload_ok);
      } else {
        displayMessage(MainActivity.this, R.string.upload_failed);
      }
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
      // The Authorization header receives the value given to setAuthorization, and the request
      // asks for a JSON response.
      RestClient client = new RestClient(baseUrlString);
      client.addHeader("Authorization", authorization);
      client.addHeader("accept", "application/json");

      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the first bitmap passed to execute is used. It is compressed in memory to JPEG at
        // quality 75.
        params[0].compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] data = bos.toByteArray();
        // Sends the raw JPEG bytes as the PUT body. An exception is printed, and the response code
        // check below then decides the outcome.
        client.execute(RestClient.RequestMethod.PUT, new ByteArrayEntity(data)); 
      } catch (Exception ex){
          ex.printStackTrace();
      };

      // Only exactly 200 counts as success; for example 201 or 204 gives upload_failed. The image
      // object's callback is called with no arguments, as in javascript:onImage();.
      if (client.getResponseCode() == 200){
        String callback = AndroidApplication.getInstance().getImageObject().getCallback();
        callBackUrl ="javascript:"+callback+"();";
        uploadedOk = true;
      } else{
        // The error message is logged only when a response body exists.
        if (client.getResponse()!=null) {
          log.debug("Error uploading image. - {}", client.getErrorMessage());
          }
      }
      return null;
    }
  }
   
  /**
   * Reads the target URL and the basic credentials at call time, so each upload uses the values
   * current when it starts, and then runs the task asynchronously.
   */
  private void uploadImage(Bitmap bitmap){
    CallRestService task = new CallRestService();

    task.setBaseUrlString(AndroidApplication.getInstance().getImageObject().getTargetUrl());
    task.setAuthorization(AndroidApplication.getInstance().getCredentialsObject().getBasicCredentials());
    task.execute(bitmap);
    }

  /**
   * The location client callbacks only log; nothing waits on them.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    log.debug("GooglePlayServicesClient connected");
  }

  @Override
  public void onDisconnected() {
    log.debug("GooglePlayServicesClient disconnected");
  }

  /**
   * A failed connection is only logged, and no attempt is made to resolve it.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    log.debug("GooglePlayServicesClient failed to connect");
  }
  

}
