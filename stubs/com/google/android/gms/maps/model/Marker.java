// Stand-in for Google Maps' Marker (not served here): its info window is the view that the map's InfoWindowAdapter gives.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    public final MarkerOptions options;
    /** The info window last shown, or null. */
    public View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null) {
            View window = adapter.getInfoWindow(this);
            // With no adapter, or when both calls return null, no window is kept, unlike Google
            // Maps, which shows its default window with title and snippet.
            infoWindow = window != null ? window : adapter.getInfoContents(this);
        }
    }
}
