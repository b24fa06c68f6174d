/*
 * Taps device rows and checks the battery level the app reads and reports. The in-range tag is
 * read over GATT, stored and sent to the server; the out-of-range one is sent as N/A with no GATT
 * at all. Connection and read failures each raise their own toast.
 */
package com.baichuang.bletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;

import org.junit.Test;

public class BatteryTest extends AppTest {

    private void tap(int position) {
        row(position).performClick();
    }

    @Test
    public void tagInRangeIsConnectedOnceReadStoredAndReported() throws Exception {
        tap(0);
        Launch.await(() -> "85".equals(Launch.server.battery("SN0001")));
        DeviceListBean stored = DeviceListBean.findAll().get(0);
        assertEquals("85", stored.getEq());
        assertNotNull(stored.getEqdate());
        assertFalse(activity.loadingDialog.isShowing());

        // Changing the value on the GATT the first tap opened makes the next read return 60; still
        // having one GATT afterwards shows the second tap reused it.
        android.bluetooth.BluetoothGatt gatt = shadowOf(Launch.near).getBluetoothGatts().get(0);
        gatt.getService(BleManager.BATTERY_SERVICE).getCharacteristic(BleManager.BATTERY_LEVEL).setValue(new byte[]{60});
        tap(0);
        Launch.await(() -> "60".equals(Launch.server.battery("SN0001")));
        assertEquals(1, shadowOf(Launch.near).getBluetoothGatts().size());
    }

    @Test
    public void tagOutOfRangeIsReportedNotAvailableWithoutBle() throws Exception {
        tap(1);
        Launch.await(() -> "N/A".equals(Launch.server.battery("SN0002")));
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals(0, shadowOf(Launch.near).getBluetoothGatts().size());
    }

    @Test
    public void failedConnectAndFailedReadSayWhatFailed() throws Exception {
        Launch.tagConnects = false;
        tap(0);
        awaitToast(activity.getString(R.string.connect_failed));
        Launch.tagConnects = true;
        // With no level, no battery service is offered, so the connection succeeds but the read
        // fails.
        Launch.tagLevel = null;
        tap(0);
        awaitToast(activity.getString(R.string.read_failed_after_connect));
    }
}
