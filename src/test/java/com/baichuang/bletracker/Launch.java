/*
 * Sets up and opens the app under Robolectric: a local tag server bound to both serial numbers,
 * two saved devices, a geocoder answering from a fixed place list, a last known phone position and
 * a Bluetooth adapter in which only NEAR is scanned and connectable. The static fields are shared
 * by open, the tests and the GATT interceptor, which reads them when the app connects, so tests
 * change them before tapping. await drives the main looper between checks; start is itself a test
 * that prints the list and saves a screenshot.
 */
package com.baichuang.bletracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;

import http.HttpManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import map.DeviceMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import server.TagServer;

/**
 * The start: opens MapsActivity under Robolectric as a user would, with the server stand-in and two
 * tags, one in range (NEAR) and one not (FAR). Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launch.ShadowPlaces.class)
public class Launch {

    public static final String PHONE = "13800000000";
    public static final String NEAR = "AA:BB:CC:DD:EE:01";
    public static final String FAR = "AA:BB:CC:DD:EE:02";

    /** What the NEAR tag answers: whether it connects, its battery level (null: no battery read), whether it takes the unbind. */
    public static boolean tagConnects;
    public static Integer tagLevel;
    public static boolean tagUnbinds;
    /**
     * Made fresh by every open; whoever calls open must stop it, as AppTest does after each test
     * and start does itself.
     */
    public static TagServer server;
    public static BluetoothDevice near;

    /** The geocoder's places: an address answers for points within 0.01 degrees of it. */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * Static, so it can outlive a test; open clears it before adding its own place, and place
         * adds to it.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                // A point at 22.5400, 114.0500 lies 0.0031 and 0.0079 from a place at 22.5431,
                // 114.0579, so it matches; a gap of 0.01 or more on either axis doesn't.
                if (Math.abs(place.getLatitude() - latitude) < 0.01 && Math.abs(place.getLongitude() - longitude) < 0.01) {
                    found.add(place);
                }
            }
            return found;
        }
    }

    public static void place(double latitude, double longitude, String line, String countryCode) {
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        address.setCountryCode(countryCode);
        ShadowPlaces.PLACES.add(address);
    }

    /** Sets up the host (server, tags, geocoder, phone position) and opens the app. */
    public static MapsActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the app finds scan, connect and location
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        server = new TagServer();
        // A new HttpManager per open, so a base URL changed by an earlier test doesn't carry over.
        HttpManager.instance = new HttpManager();
        HttpManager.instance.baseUrl = server.url();
        server.bind("SN0001", PHONE);
        server.bind("SN0002", PHONE);
        server.addLocation("SN0001", 1765000000000L, 22.5431, 114.0579);
        server.addLocation("SN0001", 1764000000000L, 48.8566, 2.3522);
        ShadowPlaces.PLACES.clear();
        place(22.5431, 114.0579, "Futian, Shenzhen, China", "CN");

        DeviceListBean.open(app);
        new DeviceListBean(PHONE, "SN0001", NEAR, "U0001", "Keys", 9).saveOrUpdate();
        new DeviceListBean(PHONE, "SN0002", FAR, "U0002", "Backpack", 4).saveOrUpdate();

        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5400);
        phone.setLongitude(114.0500);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);

        // Reset here, since tests change these statics and they would otherwise keep the last
        // test's values.
        tagConnects = true;
        tagLevel = 85;
        tagUnbinds = true;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        near = ShadowBluetoothDevice.newInstance(NEAR);
        shadowOf(near).setGattConnectionInterceptor(gatt -> {
            if (!tagConnects) {
                // With tagConnects off, the attempt reports a state change with an error status,
                // and no services or connection follow.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, 0);
                return;
            }
            // Without a level, no battery service is offered, so a read has nothing to find.
            if (tagLevel != null) {
                shadowOf(gatt).addDiscoverableService(service(BleManager.BATTERY_SERVICE, BleManager.BATTERY_LEVEL,
                        BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{tagLevel.byteValue()}));
            }
            // The unbind characteristic is always present, but writable only while tagUnbinds
            // holds; otherwise its properties are 0.
            shadowOf(gatt).addDiscoverableService(service(BleManager.UNBIND_SERVICE, BleManager.UNBIND_COMMAND,
                    tagUnbinds ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0, null));
            // Services are added before the connection is reported, so they are in place by then.
            shadowOf(gatt).notifyConnection(NEAR);
        });
        // Only NEAR is ever scanned; FAR never shows up, which is what puts it out of range.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(near, null, -50, 0));

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        DeviceMapFragment fragment = (DeviceMapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        // Waits until the map has a marker, so every test starts with the first location already
        // drawn.
        await(() -> !fragment.map.markers.isEmpty());
        return activity;
    }

    private static BluetoothGattService service(java.util.UUID uuid, java.util.UUID id, int properties, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Runs the UI thread until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 passes with 20 ms sleeps make the ten seconds; the time spent idling the looper
        // comes on top.
        for (int i = 0; i < 500; i++) {
            // Idling first runs everything posted to the main thread, such as onMapReady, before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void start() throws Exception {
        MapsActivity activity = open();
        ListView list = activity.findViewById(R.id.device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.tv_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.tv_eq)).getText()
                    + (activity.deviceList.get(i).isAround() ? "  (in range)" : ""));
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must be laid out by now;
        // the NATIVE graphics mode on the class makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/launch.png");
        // Launch is not an AppTest, so it stops its own server.
        server.stop();
    }
}
