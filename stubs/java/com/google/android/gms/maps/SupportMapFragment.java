/*
 * Stand-in for Google Play services' SupportMapFragment (not served by Maven Central in this API;
 * the map is Google's renderer). Its view is a plain placeholder that draws no tiles and holds
 * the info window that a marker shows.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFDCE8D0);
        map = new GoogleMap(view);
        return view;
    }

    /** Null until the fragment's view exists. */
    public final GoogleMap getMap() {
        return map;
    }
}
