/*
 * Draws a route on a map that loads asynchronously. The constructor requests the map. Both
 * onMapReady and setRoute lead into drawRoute, which does nothing until the map and a non-empty
 * route are both present. Whichever of the two arrives second triggers the drawing.
 */
package com.miviria.divestory.frgs.utils;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/** Draws a record's route on a map fragment: the line, a start marker and, if wanted, an end marker. */
public class GMapFragment implements OnMapReadyCallback {
    private GoogleMap mMap;
    private boolean endMarker;
    private List<LatLng> route;

    public GMapFragment(Activity activity, SupportMapFragment mapFragment) {
        mapFragment.getMapAsync(this);
    }

    /**
     * Read only inside drawRoute, so it must be set before the later of setRoute and onMapReady. A
     * change after the route is drawn has no effect until drawRoute runs again.
     */
    public void createEndMarker(boolean create) {
        endMarker = create;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        drawRoute();
    }

    /** Shows the route once both it and the map are there. */
    public void setRoute(List<LatLng> coordinates) {
        route = coordinates;
        drawRoute();
    }

    /**
     * Each call adds a new polyline and markers without removing earlier ones. Example: with three
     * points and endMarker set, markers go at indices 0 and 2, and the camera fits all three
     * points with 40 pixels of padding.
     */
    private void drawRoute() {
        if (mMap == null || route == null || route.isEmpty()) return;
        mMap.addPolyline(new PolylineOptions().addAll(route));
        mMap.addMarker(new MarkerOptions().position(route.get(0)));
        if (endMarker) mMap.addMarker(new MarkerOptions().position(route.get(route.size() - 1)));
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng p : route) bounds.include(p);
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
    }
}
