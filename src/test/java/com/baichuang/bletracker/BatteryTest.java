package com.baichuang.bletracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowPlaces.class)
public class BatteryTest {

    private MapsActivity activity;

    @Before
    public void open() throws Exception {
        activity = Launch.open();
    }

    @After
    public void stop() {
        Launch.server.stop();
    }

    private void tap(int row) {
        ((ListView) activity.findViewById(R.id.device_list)).getChildAt(row).performClick();
    }

    private void awaitToast(int message) throws InterruptedException {
        Launch.await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void tagInRangeIsConnectedOnceReadStoredAndReported() throws Exception {
        tap(0);
        Launch.await(() -> "85".equals(Launch.server.battery("SN0001")));
        DeviceListBean stored = DeviceListBean.findAll().get(0);
        assertEquals("85", stored.getEq());
        assertNotNull(stored.getEqdate());
        assertFalse(activity.loadingDialog.isShowing());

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
        awaitToast(R.string.connect_failed);
        Launch.tagConnects = true;
        Launch.tagLevel = null;
        tap(0);
        awaitToast(R.string.read_failed_after_connect);
    }
}
