/*
 * Presses each row's unbind button and checks the release. An out-of-range tag is released on the
 * server only, after a refusal for another account's binding and a server error. An in-range tag
 * is also sent the unbind command over GATT, on the open connection if there is one. Success ends
 * with the tag gone from server, list and database.
 */
package com.baichuang.bletracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;

import http.HttpManager;

import java.util.List;

import org.junit.Test;

public class UnbindTest extends AppTest {

    private void unbind(int position) {
        row(position).findViewById(R.id.btn_unbind).performClick();
    }

    /** The tag leaves the server, the list and the database. */
    private void awaitUnbound(String sn) throws InterruptedException {
        // The list shrinking to one row is waited on first; the toast, server and database checks
        // follow.
        Launch.await(() -> activity.deviceList.size() == 1);
        awaitToast(activity.getString(R.string.unbound));
        assertFalse(Launch.server.isBound(sn));
        assertEquals(1, DeviceListBean.findAll().size());
    }

    private void assertReset() {
        // The last GATT is checked because a failed connection earlier leaves an older one in the
        // list.
        List<BluetoothGatt> gatts = shadowOf(Launch.near).getBluetoothGatts();
        assertArrayEquals(new byte[]{BleManager.UNBIND}, shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes());
    }

    @Test
    public void tagOutOfRangeIsReleasedOnTheServerOnly() throws Exception {
        Launch.server.bind("SN0002", "13900000000");
        unbind(1);
        awaitToast("The tag is bound to another account");
        String url = HttpManager.instance.baseUrl;
        HttpManager.instance.baseUrl = url + "/missing";
        unbind(1);
        awaitToast(activity.getString(R.string.server_error));
        // Restored here, then the tag is bound back to this phone number so the third press
        // succeeds.
        HttpManager.instance.baseUrl = url;
        Launch.server.bind("SN0002", Launch.PHONE);
        unbind(1);
        awaitUnbound("SN0002");
    }

    @Test
    public void connectedTagIsReleasedAndResetWithoutReconnecting() throws Exception {
        // Tapping first connects and reads the battery, so the unbind finds the connection open
        // and opens no second GATT.
        row(0).performClick();
        Launch.await(() -> "85".equals(Launch.server.battery("SN0001")));
        unbind(0);
        awaitUnbound("SN0001");
        assertReset();
        assertEquals(1, shadowOf(Launch.near).getBluetoothGatts().size());
    }

    @Test
    public void tagInRangeIsConnectedReleasedAndReset() throws Exception {
        Launch.tagConnects = false;
        unbind(0);
        awaitToast(activity.getString(R.string.connect_failed));
        Launch.tagConnects = true;
        unbind(0);
        awaitUnbound("SN0001");
        assertReset();
    }
}
