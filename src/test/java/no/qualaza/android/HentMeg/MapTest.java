/*
 * Drives MapActivity the way the app opens it: a MapObject bridge call makes the app start an
 * activity, openMap builds MapActivity from that started intent, and map reads the GoogleMap from
 * its RetainMapFragment. The tests check the markers made from a GeoJSON route, that a route
 * lacking an Id leaves an empty map that stays open, and that a tile server answering with HTML
 * leaves no markers but a logged parse error.
 */
package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import no.qualaza.android.HentMeg.WebAppInterface.MapObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22 (route; node picking is in BackendTest): MapActivity. */
public class MapTest extends HentMegTestBase {

	/**
	 * Builds one GeoJSON Point Feature; GeoJSON puts longitude first, so the point 60.39 N, 5.32 E
	 * is passed as 5.32, 60.39.
	 */
	private static String feature(String properties, double lon, double lat) {
		return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat
				+ "]},\"properties\":{" + properties + "}}";
	}

	/**
	 * Three route points, each with an Id and a Name; routeWithoutIdOpensEmptyMap removes only B's
	 * Id and then expects no markers at all, not two.
	 */
	static final String ROUTE = "{\"type\":\"FeatureCollection\",\"features\":["
			+ feature("\"Id\":\"A\",\"Name\":\"Bergen\"", 5.32, 60.39) + ","
			+ feature("\"Id\":\"B\",\"Name\":\"Voss\"", 6.42, 60.63) + ","
			+ feature("\"Id\":\"C\",\"Name\":\"Geilo\"", 8.2, 60.53) + "]}";

	/** Opens the map as the app asks Android to. */
	static MapActivity openMap(AppRun run) {
		// The intent the app last started is taken after run.deliver, and setup takes the activity
		// through create, start and resume.
		return Robolectric.buildActivity(MapActivity.class, run.deliver().lastStarted()).setup().get();
	}

	static GoogleMap map(MapActivity activity) {
		// AppRun.idle runs before the fragment is looked up, so the map is read only after pending
		// work has run.
		AppRun.idle();
		return ((RetainMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void showMapMarksRoutePointsWithCameraOverThem() {
		AppRun run = AppRun.launch();
		((MapObject) run.bridge("ZZwrapperMap")).showMap(ROUTE);
		MapActivity activity = openMap(run);
		GoogleMap map = map(activity);
		assertEquals(3, map.getMarkers().size());
		// Markers keep the route's order: index 1 is the second feature.
		assertEquals("Voss", map.getMarkers().get(1).getTitle());
		// Without a callback, tapping a marker's info window picks nothing.
		activity.onMarkerClick(map.getMarkers().get(1));
		activity.onInfoWindowClick(map.getMarkers().get(1));
		assertFalse(activity.isFinishing());
		// Every marker must lie inside the visible region, so the camera is expected to frame all
		// the route's points.
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		for (Marker marker : map.getMarkers()) {
			assertTrue(marker.getTitle(), visible.contains(marker.getPosition()));
		}
	}

	@Test
	public void routeWithoutIdOpensEmptyMap() throws Exception {
		// testMode lets lower levels reach the log file too, so the check on the message holds
		// whatever level it is logged at.
		AppRun.testMode();
		AppRun run = AppRun.launch();
		((MapObject) run.bridge("ZZwrapperMap")).showMap(ROUTE.replace("\"Id\":\"B\",", ""));
		MapActivity activity = openMap(run);
		assertTrue(map(activity).getMarkers().isEmpty());
		assertFalse(activity.isFinishing());
		assertTrue(AppRun.logFile().contains("Exception reading map parameters"));
	}

	@Test
	public void tileAnswerThatIsNotJsonIsIgnored() throws Exception {
		// Port 0 lets the system choose a free port; the handler answers every path with status
		// 200 and an HTML body instead of JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			AppRun.pointAt("http://127.0.0.1:" + server.getAddress().getPort());
			AppRun run = AppRun.launch();
			((MapObject) run.bridge("ZZwrapperMap")).showMapWithCallback("onNode");
			GoogleMap map = map(openMap(run));
			// The camera is moved to zoom 15 around DEFAULT_LATLNG before AppRun.background, so
			// any tile request for that view goes to the local server.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapActivity.DEFAULT_LATLNG, 15));
			AppRun.background();
			assertTrue(map.getMarkers().isEmpty());
			assertTrue(AppRun.logFile().contains("Exception parsing: <html>maintenance</html>"));
		} finally {
			server.stop(0);
		}
	}
}
