package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import no.qualaza.android.HentMeg.WebAppInterface.CredentialsObject;
import no.qualaza.android.HentMeg.WebAppInterface.ImageObject;
import no.qualaza.android.HentMeg.WebAppInterface.MapObject;
import no.qualaza.android.HentMeg.WebAppInterface.MenuObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19, 22 (node picking), 23: what the app asks of the backend stand-in. */
public class BackendTest extends HentMegTestBase {

	private static AppRun.Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new AppRun.Backend("bob:secret");
	}

	@AfterClass
	public static void stopBackend() {
		backend.process.destroy();
	}

	/** The user logs in on the login page, as bob with the given password. */
	private static AppRun logIn(String password) throws Exception {
		AppRun.pointAt(backend.url);
		AppRun run = AppRun.launch();
		CredentialsObject credentials = run.bridge("ZZwrapperCredentials");
		credentials.setUserName("bob");
		credentials.setPassword(password);
		((MenuObject) run.bridge("ZZwrapperMenu")).changeTo("loggedInMenu");
		return run.deliver();
	}

	@Test
	public void loginRegistersDeviceAndLogoutRemovesIt() throws Exception {
		AppRun run = logIn("secret");
		assertEquals(PAGES + "plansOverview.html", run.page());
		assertEquals("Plans", run.drawerEntries().get(0));
		AppRun.await(() -> backend.printed("POST /Service/Users/bob/Devices 201"));

		((MenuObject) run.bridge("ZZwrapperMenu")).changeTo("notLoggedInMenu");
		run.deliver();
		assertEquals(PAGES + "login.html", run.page());
		String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		AppRun.await(() -> backend.printed("DELETE /Service/Users/bob/Devices/" + regId + " 200"));
	}

	@Test
	public void refusedRegistrationIsShown() throws Exception {
		logIn("wrong");
		AppRun.background();
		assertEquals("Failed to register device for bob on server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nodePickingLoadsVisibleTilesAndReturnsTheTappedNode() throws Exception {
		AppRun run = logIn("secret");
		((MapObject) run.bridge("ZZwrapperMap")).showMapWithCallback("onNode");
		Intent request = run.deliver().lastStarted();
		MapActivity mapActivity = MapTest.openMap(run);
		GoogleMap map = MapTest.map(mapActivity);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapActivity.DEFAULT_LATLNG, 15));
		AppRun.background();
		Marker node = null;
		for (Marker marker : map.getMarkers()) {
			node = "H1001".equals(marker.getSnippet()) ? marker : node;
		}
		assertTrue(backend.printed("GET /Service/Nodes/Geo/Tiles 200"));

		mapActivity.onMarkerClick(node);
		assertEquals("TorgallmenningenH1001", ((TextView) mapActivity.findViewById(R.id.title)).getText().toString());
		assertEquals("H1001", ((TextView) mapActivity.findViewById(R.id.snippet)).getText().toString());
		mapActivity.onInfoWindowClick(node);
		assertTrue(mapActivity.isFinishing());
		shadowOf(run.activity()).receiveResult(request, Activity.RESULT_OK, shadowOf(mapActivity).getResultIntent());
		assertTrue(run.page(), run.page().startsWith("javascript:onNode(\""));
		assertTrue(run.page(), run.page().contains("\\u0022Id\\u0022\\u003a\\u0022H1001\\u0022"));
	}

	/** The page asks for an upload; the user takes a photo. */
	private static AppRun upload(String password) throws Exception {
		AppRun run = logIn(password);
		ImageObject image = run.bridge("ZZwrapperImage");
		AppRun.onBridgeThread(() -> image.uploadImage("/Service/Users/bob/Image", "onUploaded"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = run.deliver().lastStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(run.activity()).receiveResult(capture, Activity.RESULT_OK, photo);
		AppRun.background();
		return run;
	}

	@Test
	public void uploadSendsPhotoAndCallsThePage() throws Exception {
		AppRun run = upload("secret");
		assertEquals("Image uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:onUploaded();", run.page());
		assertTrue(new java.io.File(backend.uploads, "_Service_Users_bob_Image.jpg").length() > 0);
	}

	@Test
	public void refusedUploadIsShown() throws Exception {
		AppRun run = upload("wrong");
		assertEquals("Image upload failed", ShadowToast.getTextOfLatestToast());
		assertEquals(PAGES + "plansOverview.html", run.page());
	}
}
