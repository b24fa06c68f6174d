// Stand-in for Google Maps' SupportMapFragment (not served here), on the framework's Fragment: its view is an empty map area.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    /** The map handed to onMapReady, kept so that the host can read back what was drawn. */
    public GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout area = new FrameLayout(inflater.getContext());
        area.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return area;
    }

    /**
     * No main-thread check here; the SDK throws IllegalStateException when called off it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(requireContext());
        }
        // As on a device, the map is handed over later, from the main thread's queue.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
