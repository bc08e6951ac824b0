/*
 * Application subclass that acts as a process-wide hub, reachable through a static instance that
 * is set in onCreate. Each setter stores a bridge object and, if that object implements
 * PersistState, adds it to a registry; saveState then asks every registered object to write into
 * one shared bundle. At startup, initializeInstance turns the display flags off and switches test
 * mode on when a marker file exists in the external files directory. It then sets up BlackBox
 * logging, whose level depends on test mode. The class also caches the location system service and
 * holds a LocationClient handed in from outside.
 */
package no.qualaza.android.HentMeg;

import static no.qualaza.android.HentMeg.CommonUtilities.TAG;
import static no.qualaza.android.HentMeg.CommonUtilities.TESTMODE_FILE;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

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
import no.qualaza.android.HentMeg.WebAppInterface.PersistState;
import no.qualaza.android.HentMeg.WebAppInterface.ServiceObject;
import no.qualaza.android.HentMeg.WebAppInterface.StateObject;
import no.qualaza.android.HentMeg.WebAppInterface.StorageObject;
import no.qualaza.android.HentMeg.WebAppInterface.UtilObject;
import no.qualaza.android.blackbox.BlackBox;
import no.qualaza.android.blackbox.LogLevel;
import no.qualaza.android.blackbox.handlers.AndroidLogHandler;
import no.qualaza.android.blackbox.handlers.RotatingFileLogHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidApplication extends Application {

	/**
	 * Logger named with the shared TAG, so these messages sit with those of the other components.
	 */
	private static Logger log = LoggerFactory.getLogger(TAG);

	/**
	 * Only read and written through its accessors; nothing in this class acts on it.
	 */
	private boolean refreshNeeded = false;

	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the Application has
	 * been created.
	 */
	private static AndroidApplication sInstance;

	public static AndroidApplication getInstance() {
		return sInstance;
	}

	/**
	 * Each field holds the object most recently passed to its setter. A null argument clears the
	 * field but is not registered, because instanceof is false for null.
	 */
	private CredentialsObject credentialsObject;
	private UtilObject utilObject;
	private Base64Object wrapperBase64;
	private HeaderObject wrapperHeader;
	private MenuObject wrapperMenu;
	private NotificationsObject wrapperNotifications;
	private ServiceObject wrapperService;
	private StateObject wrapperState;
	private StorageObject wrapperStorage;
	private DialogsObject dialogsObject;
	private MessagesObject messagesObject;
	private MapObject wrapperMap;
	private NavigationObject wrapperNavigation;
	private I18nObject i18nObject;
	private ConfigObject configObject;
	private ImageObject imageObject;

	/**
	 * Created in initializeInstance, so the setters and saveState depend on that having run first.
	 */
	private ArrayList<PersistState> statefulObjects;

	/**
	 * Only objects implementing PersistState are tracked; a saved bundle is replayed into each as
	 * it is registered, so restore happens at set time. An object of the same class that it
	 * replaces, from an earlier activity, is dropped.
	 */
	private void addStatefulObject(final Object obj, final Bundle savedState) {
		if (obj instanceof PersistState) {
			PersistState statefulObject = (PersistState) obj;
			// Compares the exact runtime class rather than using instanceof, so the list keeps at
			// most one entry per class.
			for (Iterator<PersistState> it = statefulObjects.iterator(); it.hasNext();) {
				if (it.next().getClass() == obj.getClass()) it.remove();
			}
			statefulObjects.add(statefulObject);

			// A null bundle means a fresh start, and nothing is restored.
			if (savedState != null) {
				statefulObject.restoreState(savedState);
			}
		}
	}

	/**
	 * All registered objects write into the same bundle in registration order, so when two use the
	 * same key, the later one's value wins.
	 */
	public void saveState(final Bundle outState) {
		for (PersistState statefulObject : statefulObjects) {
			statefulObject.saveState(outState);
		}
	}

	/**
	 * @return the credentialsObject
	 */
	public CredentialsObject getCredentialsObject() {
		return credentialsObject;
	}

	/**
	 * @param credentialsObject
	 *            the credentialsObject to set
	 */
	public void setCredentialsObject(
			final CredentialsObject credentialsObject,
			final Bundle savedState) {
		// Each setter follows the same pattern: assign the field, then register the object and
		// replay any saved state into it.
		this.credentialsObject = credentialsObject;
		addStatefulObject(credentialsObject, savedState);
	}

	/**
	 * @return the utilObject
	 */
	public UtilObject getUtilObject() {
		return utilObject;
	}

	/**
	 * @param utilObject
	 *            the utilObject to set
	 */
	public void setUtilObject(final UtilObject utilObject,
			final Bundle savedState) {
		this.utilObject = utilObject;
		addStatefulObject(utilObject, savedState);
	}

	/**
	 * @return the wrapperBase64Object
	 */
	public Base64Object getWrapperBase64Object() {
		return wrapperBase64;
	}

	/**
	 * @param wrapperBase64
	 *            the wrapperBase64Object to set
	 */
	public void setWrapperBase64Object(final Base64Object wrapperBase64,
			final Bundle savedState) {
		this.wrapperBase64 = wrapperBase64;
		addStatefulObject(wrapperBase64, savedState);
	}

	/**
	 * @return the wrapperHeaderObject
	 */
	public HeaderObject getWrapperHeaderObject() {
		return wrapperHeader;
	}

	/**
	 * @param wrapperHeader
	 *            the wrapperHeaderObject to set
	 */
	public void setWrapperHeaderObject(final HeaderObject wrapperHeader,
			final Bundle savedState) {
		this.wrapperHeader = wrapperHeader;
		addStatefulObject(wrapperHeader, savedState);
	}

	/**
	 * @return the wrapperMenuObject
	 */
	public MenuObject getWrapperMenuObject() {
		return wrapperMenu;
	}

	/**
	 * @param wrapperMenu
	 *            the wrapperMenuObject to set
	 */
	public void setWrapperMenuObject(final MenuObject wrapperMenu,
			final Bundle savedState) {
		this.wrapperMenu = wrapperMenu;
		addStatefulObject(wrapperMenu, savedState);
	}

	/**
	 * @return the wrapperNotificationsObject
	 */
	public NotificationsObject getWrapperNotificationsObject() {
		return wrapperNotifications;
	}

	/**
	 * @param wrapperNotifications
	 *            the wrapperNotificationsObject to set
	 */
	public void setWrapperNotificationsObject(
			final NotificationsObject wrapperNotifications,
			final Bundle savedState) {
		this.wrapperNotifications = wrapperNotifications;
		addStatefulObject(wrapperNotifications, savedState);
	}

	/**
	 * @return the wrapperServiceObject
	 */
	public ServiceObject getWrapperServiceObject() {
		return wrapperService;
	}

	/**
	 * @param wrapperService
	 *            the wrapperServiceObject to set
	 */
	public void setWrapperServiceObject(final ServiceObject wrapperService,
			final Bundle savedState) {
		this.wrapperService = wrapperService;
		addStatefulObject(wrapperService, savedState);
	}

	/**
	 * @return the wrapperStateObject
	 */
	public StateObject getWrapperStateObject() {
		return wrapperState;
	}

	/**
	 * @param wrapperState
	 *            the wrapperStateObject to set
	 */
	public void setWrapperStateObject(final StateObject wrapperState,
			final Bundle savedState) {
		this.wrapperState = wrapperState;
		addStatefulObject(wrapperState, savedState);
	}

	/**
	 * @return the wrapperStorageObject
	 */
	public StorageObject getWrapperStorageObject() {
		return wrapperStorage;
	}

	/**
	 * @param wrapperStorage
	 *            the wrapperStorageObject to set
	 */
	public void setWrapperStorageObject(final StorageObject wrapperStorage,
			final Bundle savedState) {
		this.wrapperStorage = wrapperStorage;
		addStatefulObject(wrapperStorage, savedState);
	}

	public DialogsObject getWrapperDialogsObject() {
		return dialogsObject;
	}

	public void setWrapperDialogsObject(DialogsObject wrapperDialogsObject,
			final Bundle savedState) {
		this.dialogsObject = wrapperDialogsObject;
		addStatefulObject(wrapperDialogsObject, savedState);
	}

	public MessagesObject getMessagesObject() {
		return messagesObject;
	}

	public void setMessagesObject(MessagesObject messagesObject,
			final Bundle savedState) {
		this.messagesObject = messagesObject;
		addStatefulObject(messagesObject, savedState);
	}

	public MapObject getWrapperMapObject() {
		return wrapperMap;
	}

	public void setWrapperMapObject(MapObject mapObject,
			final Bundle savedState) {
		this.wrapperMap = mapObject;
		addStatefulObject(mapObject, savedState);
	}

	public NavigationObject getWrapperNavigationObject() {
		return wrapperNavigation;
	}

	public void setWrapperNavigationObject(
			NavigationObject navigationObject, final Bundle savedState) {
		this.wrapperNavigation = navigationObject;
		addStatefulObject(navigationObject, savedState);
	}

	public I18nObject getI18nObject() {
		return i18nObject;
	}

	public void setI18nObject(I18nObject i18nObject, final Bundle savedState) {
		this.i18nObject = i18nObject;
		addStatefulObject(i18nObject, savedState);
	}

	public ConfigObject getConfigObject() {
		return configObject;
	}

	public void setConfigObject(ConfigObject configObject,
			final Bundle savedState) {
		this.configObject = configObject;
		addStatefulObject(configObject, savedState);
	}

	public ImageObject getImageObject() {
		return imageObject;
	}

	public void setImageObject(ImageObject imageObject,
			final Bundle savedState) {
		this.imageObject = imageObject;
		addStatefulObject(imageObject, savedState);
	}

	@Override
	public void onCreate() {
		// The instance is published before initializeInstance runs, so code reached from it can
		// already use getInstance.
		super.onCreate();

		// Preserve instance
		sInstance = this;
		sInstance.initializeInstance();
	}

	/**
	 * Once per instance initialization
	 */
	protected void initializeInstance() {
		// These flags are not persisted, so they start false in every new process.
		setShowUrl(false);

		setShowResource(false);

		setShowKeys(false);

		setShowCreate(false);

		setTestMode(false);

		statefulObjects = new ArrayList<PersistState>();

		try {
			// getExternalFilesDir returns null when external storage is unavailable; test mode
			// then stays off.
			File workdir = getExternalFilesDir(null);

			if (workdir != null) {
				// Test mode is enabled if this file exists
				File testmodefile = new File(workdir, TESTMODE_FILE);

				if (testmodefile != null && testmodefile.exists()) {
					setTestMode(true);
				}
			}
		} catch (Exception e) {
			// Any failure here leaves test mode off, and startup continues on to logging.
			e.printStackTrace();
		}

		// Must come after the test mode check, because setupLogging picks the log level from it.
		setupLogging();
	}

	/**
	 * The name is upper-cased with Locale.US so that, for example, "trace" becomes TRACE whatever
	 * the device locale is. A null name is ignored, and a name that is not a LogLevel constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public void setLogLevel(String levelName) {
		if (levelName != null) {
			LogLevel logLevel = LogLevel.valueOf(levelName
					.toUpperCase(Locale.US));
			BlackBox.setLogLevel(logLevel);
			log.debug("Log level set to {}", logLevel);
		}
	}

	/**
	 * Maps the current level to a display name, for example WARNING to "Warning". Passing that
	 * name back to setLogLevel gives WARNING again once it is upper-cased. A level with no case
	 * here gives "Unknown".
	 */
	public String getLogLevel() {
		String logLevelName = null;
		LogLevel logLevel = BlackBox.getLogLevel();

		switch (logLevel) {
		case DEBUG:
			logLevelName = "Debug";
			break;
		case ERROR:
			logLevelName = "Error";
			break;
		case FATAL:
			logLevelName = "Fatal";
			break;
		case INFO:
			logLevelName = "Info";
			break;
		case TRACE:
			logLevelName = "Trace";
			break;
		case WARNING:
			logLevelName = "Warning";
			break;
		default:
			logLevelName = "Unknown";
			break;
		}

		return logLevelName;
	}

	/**
	 * Returns null when external storage is unavailable; otherwise the log file has a fixed name
	 * inside the app's external files directory.
	 */
	public File getLogFile() {
		File logFile = null;

		File workdir = getExternalFilesDir(null);

		if (workdir != null) {
			logFile = new File(workdir, "HentMeg.log");
		}

		return logFile;
	}

	private void setupLogging() {
		// The Android log handler is always added; the rotating file handler is added only when a
		// log file location exists.
		BlackBox.enable();

		BlackBox.addHandler(new AndroidLogHandler());

		// TRACE in test mode and WARNING otherwise.
		if (isTestMode()) {
			setLogLevel("TRACE");
		} else {
			setLogLevel("WARNING");
		}

		File logFile = getLogFile();

		if (logFile != null) {
			BlackBox.addHandler(new RotatingFileLogHandler(logFile.toString()));
			log.info("Log file: {}", logFile);
		}
	}

	/**
	 * Only creates or deletes the marker file. The testMode field and the log level stay as they
	 * are until initializeInstance runs again in a new process.
	 */
	public void enableTestMode(boolean enable) {
		File workDir = getExternalFilesDir(null);

		if (workDir != null) {
			File testFile = new File(workDir, TESTMODE_FILE);

			try {
				if (enable) {
					// createNewFile returns false if the file already exists and delete returns
					// false if it is absent. Both results are ignored, so repeating a call has no
					// further effect.
					testFile.createNewFile();
					log.info("Test mode enabled!");
				} else {
					testFile.delete();
					log.info("Test mode disabled!");
				}
			} catch (IOException e) {
				log.warn("Cannot update test mode file", e);
			}
		}
	}

	private LocationManager locationManager = null;

	private LocationClient locationClient = null;

	/**
	 * The system service is looked up on first use and reused after that.
	 */
	public LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		return locationManager;
	}

	/**
	 * Reports only the GPS provider's setting, not network-based location.
	 */
	public boolean isGPSEnabled() {
		return getLocationManager().isProviderEnabled(
				LocationManager.GPS_PROVIDER);
	}

	/**
	 * Only stored here; this stays null until someone calls setLocationClient.
	 */
	public LocationClient getLocationClient() {
		return locationClient;
	}

	public void setLocationClient(LocationClient locationClient) {
		this.locationClient = locationClient;
	}

	/**
	 * These display flags are turned off in initializeInstance and are changed only through their
	 * setters.
	 */
	private boolean showUrl;

	private boolean showResource;

	private boolean showKeys;

	private boolean showCreate;

	private boolean testMode;

	public boolean isShowUrl() {
		return showUrl;
	}

	public void setShowUrl(boolean showUrl) {
		this.showUrl = showUrl;
	}

	public boolean isShowResource() {
		return showResource;
	}

	public void setShowResource(boolean showResource) {
		this.showResource = showResource;
	}

	public boolean isShowKeys() {
		return showKeys;
	}

	public void setShowKeys(boolean showKeys) {
		this.showKeys = showKeys;
	}

	public boolean isShowCreate() {
		return showCreate;
	}

	public void setShowCreate(boolean showCreate) {
		this.showCreate = showCreate;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}

}
