package no.qualaza.android.HentMeg;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a node on the map: its title and, as snippet, its id.
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

	private final LayoutInflater inflater;

	public PopupAdapter(final LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * The map's own frame is kept; only the contents are given.
	 */
	@Override
	public View getInfoWindow(final Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(final Marker marker) {
		// Inflated fresh on each call with no parent view. The layout must have TextViews with the
		// ids title and snippet.
		View popup = inflater.inflate(R.layout.popup, null);
		((TextView) popup.findViewById(R.id.title)).setText(marker.getTitle());
		((TextView) popup.findViewById(R.id.snippet)).setText(marker.getSnippet());
		return popup;
	}

}
