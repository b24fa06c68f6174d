/*
 * Wraps the BLE scanner and at most one GATT connection for the activity. Scan results fill an
 * address-to-device cache and mark matching tags in the activity's list as in range. connect opens
 * a link whose success is reported only after service discovery, when the gatt field is set.
 * readBattery and unbind need that link, and each reports its result once through a pending
 * listener. drop is the only teardown path, and it tells the ConnectListener whether a link was
 * lost or never came up.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import callback.BatteryListener;
import callback.ConnectListener;
import callback.UnbindListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's BLE client: scans for the user's tags, connects to one, reads its battery and unbinds it.
 */
public class BleManager {

    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID UNBIND_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UNBIND_COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final byte UNBIND = 0x5A;

    public ConnectListener connectListener;
    public boolean connected;

    private final MapsActivity activity;
    private final BluetoothAdapter adapter;
    /**
     * Devices from scan results, keyed by address, so that connect can reuse the scanned
     * BluetoothDevice object.
     */
    private final Map<String, BluetoothDevice> seen = new HashMap<>();
    private BluetoothGatt gatt;
    private BatteryListener batteryListener;
    private UnbindListener unbindListener;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            seen.put(device.getAddress(), device);
            // The address comparison ignores case. A tag is marked in range on every matching
            // result, and this class never clears the flag.
            for (DeviceListBean bean : activity.deviceList) {
                if (device.getAddress().equalsIgnoreCase(bean.getDevAddress())) {
                    bean.setAround(true);
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A successful connection is not reported yet, because services are discovered first;
            // a refused discovery request tears the link down.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    drop(g);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                drop(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                drop(g);
                return;
            }
            // gatt is only set here, so readBattery and unbind fail until discovery has completed.
            gatt = g;
            connected = true;
            ConnectListener listener = connectListener;
            if (listener != null) {
                listener.onConnectResult(true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            BatteryListener listener = batteryListener;
            // The listener is cleared before the call so each read result reaches it once; a
            // result with no pending listener is ignored.
            batteryListener = null;
            if (listener == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && value.length > 0) {
                // The first byte, read unsigned, is the level, so 0x64 gives 100 and 0xFF gives
                // 255 rather than -1.
                listener.onBatteryRead(value[0] & 0xFF);
            } else {
                listener.onReadFailed();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UnbindListener listener = unbindListener;
            // The same one-shot rule as for reads: the pending unbind listener is taken and
            // cleared before it is called.
            unbindListener = null;
            if (listener == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onUnbindSuccess();
            } else {
                listener.onUnbindFail();
            }
        }
    };

    public BleManager(MapsActivity activity) {
        this.activity = activity;
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        // adapter stays null when the system has no BluetoothManager, and start and stop then do
        // nothing.
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner scanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public void start() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    /** Stops the scan; a GATT connection stays as it is. */
    public void stop() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public void connect(String address, ConnectListener listener) {
        connectListener = listener;
        // A previous link is closed here without drop, so no listener is told that it ended.
        if (gatt != null) {
            gatt.close();
            gatt = null;
            connected = false;
        }
        // Uses the device cached by the scan when there is one; otherwise it builds one from the
        // address.
        BluetoothDevice device = seen.containsKey(address) ? seen.get(address) : adapter.getRemoteDevice(address);
        device.connectGatt(activity, false, gattCallback);
    }

    private void drop(BluetoothGatt g) {
        // wasConnected separates a lost link (onDisconnected) from a connection that never
        // finished discovery (onConnectResult(false)).
        boolean wasConnected = connected;
        connected = false;
        gatt = null;
        g.close();
        ConnectListener listener = connectListener;
        if (listener == null) {
            return;
        }
        if (wasConnected) {
            listener.onDisconnected();
        } else {
            listener.onConnectResult(false);
        }
    }

    public String getConnectedAddress() {
        return gatt == null ? "" : gatt.getDevice().getAddress();
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        // Null when there is no ready link or when the tag lacks the service or characteristic.
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    public void readBattery(BatteryListener listener) {
        BluetoothGattCharacteristic c = characteristic(BATTERY_SERVICE, BATTERY_LEVEL);
        // The listener is set before the read starts, so a result that arrives at once still finds
        // it. On a missing characteristic or a refused request the listener is cleared and told at
        // once that the read failed.
        batteryListener = listener;
        if (c == null || !gatt.readCharacteristic(c)) {
            batteryListener = null;
            listener.onReadFailed();
        }
    }

    /** Writes the unbind command, which resets the tag. */
    public void unbind(UnbindListener listener) {
        BluetoothGattCharacteristic c = characteristic(UNBIND_SERVICE, UNBIND_COMMAND);
        // Uses the same pattern as readBattery: a write that cannot be queued reports onUnbindFail
        // at once. WRITE_TYPE_DEFAULT asks the tag to acknowledge the write.
        unbindListener = listener;
        if (c == null || gatt.writeCharacteristic(c, new byte[]{UNBIND},
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            unbindListener = null;
            listener.onUnbindFail();
        }
    }
}
