/*
 * Checks how DeviceMapFragment shows a tag: name, shift, icon, info window and route for a tag in
 * China, the newest report abroad stored and unshifted, DispatchTask mode 1 on the fragment, and a
 * location arriving before the map. The map keeps what is added to it, so tests read markers and
 * polylines back. request waits on the loading dialog as the sign that a location request is done.
 */
package com.baichuang.bletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import app.device.binding.DispatchTask;

import com.baichuang.bean.DeviceListBean;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import http.HttpManager;

import map.DeviceMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import util.CommonUtils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    private DeviceMapFragment fragment;
    private GoogleMap map;

    @Before
    public void findMap() {
        fragment = (DeviceMapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        map = fragment.map;
    }

    private void request() throws InterruptedException {
        fragment.requestDeviceLocation();
        assertTrue(fragment.loadingDialog.isShowing());
        Launch.await(() -> !fragment.loadingDialog.isShowing());
    }

    @Test
    public void tagInChinaIsNamedShiftedAndShownWithItsIconWindowAndRoute() {
        DeviceListBean keys = activity.currentDevice;
        assertTrue(keys.getChina());
        assertEquals("Futian, Shenzhen, China", keys.getLocationName());
        // In range, the tag is where the phone is; the shown point is shifted to GCJ-02.
        LatLng shown = map.markers.get(0).options.position;
        double dLat = Math.abs(shown.latitude - 22.54);
        double dLon = Math.abs(shown.longitude - 114.05);
        // The shown point must be between 0.001 and 0.01 degrees from the phone on each axis,
        // roughly 0.1 to 1.1 km in latitude: moved, but not far.
        assertTrue(dLat > 0.001 && dLat < 0.01 && dLon > 0.001 && dLon < 0.01);
        assertEquals(1, map.polylines.size());

        Marker marker = map.markers.get(0);
        Bitmap icon = marker.options.icon.bitmap;
        Bitmap key = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.key);
        // Compares the centre of the marker icon with pixel (24, 24) of the key image; getPixel
        // throws if that image is smaller than 25 pixels, and real pixel values need the NATIVE
        // graphics mode.
        assertEquals(key.getPixel(24, 24), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertEquals("Keys", ((TextView) marker.infoWindow.findViewById(R.id.tv_tag_name)).getText().toString());
        assertEquals(CommonUtils.formatTime(1765000000000L),
                ((TextView) marker.infoWindow.findViewById(R.id.tv_tag_tiem)).getText().toString());
    }

    @Test
    public void newestReportAbroadIsStoredAndShownUnshiftedOnce() throws Exception {
        Launch.server.addLocation("SN0002", 1766000000000L, 48.8566, 2.3522);
        Launch.server.addLocation("SN0002", 1763000000000L, 22.5431, 114.0579);
        Launch.place(48.8566, 2.3522, "Paris, France", "FR");
        activity.currentDevice = activity.deviceList.get(1);
        // Clearing the stored time makes any report count as newer, so the one with the larger
        // timestamp is taken.
        activity.currentDevice.setLocationTime(null);
        request();
        DeviceListBean stored = DeviceListBean.findAll().get(1);
        assertEquals("1766000000000", stored.getLocationTime());
        assertEquals(48.8566, stored.getLat(), 1e-9);
        assertEquals("Paris, France", stored.getLocationName());
        assertFalse(stored.getChina());
        assertEquals(2.3522, map.markers.get(0).options.position.longitude, 1e-9);

        // No newer report, or a failed request: nothing changes but the dialog goes.
        map.clear();
        // The stored time now equals the newest report, so this finds nothing newer; open makes a
        // new HttpManager per test, so the changed URL below doesn't outlast this test.
        request();
        HttpManager.instance.baseUrl += "/missing";
        request();
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void dispatchTaskModeOneDismissesTheDialogAndShowsTheLocation() {
        map.clear();
        fragment.loadingDialog.show();
        new DispatchTask(fragment, "Located", 1).run();
        assertFalse(fragment.loadingDialog.isShowing());
        assertEquals("Located", ShadowToast.getTextOfLatestToast());
        assertEquals(1, map.markers.size());

        // Resetting starts the count at 0 for the run with a null argument, which shows no toast
        // and leaves the marker count at 1.
        ShadowToast.reset();
        new DispatchTask(fragment, null, 1).run();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, map.markers.size());
    }

    @Test
    public void locationThatComesBeforeTheMapIsShownWhenTheMapIsReady() throws Exception {
        DeviceMapFragment early = new DeviceMapFragment();
        activity.getFragmentManager().beginTransaction().add(early, null).commitNow();
        // Run straight after commitNow, before the looper is idled, so before a posted onMapReady
        // can have run; the marker appears only once await idles it.
        new DispatchTask(early, null, 1).run();
        Launch.await(() -> !early.map.markers.isEmpty());
    }
}
