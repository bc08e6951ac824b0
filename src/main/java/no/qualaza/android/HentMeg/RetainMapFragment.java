/*
 * Map fragment that keeps its instance across activity re-creation, such as rotation, so its map
 * survives.
 */
package no.qualaza.android.HentMeg;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class RetainMapFragment extends SupportMapFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }
}
