/*
 * Reacts to a tap on a device list row. A device that is not around gets an "N/A" battery report
 * with no Bluetooth work. Otherwise the manager is stopped and the loading dialog shown. The
 * battery is then read at once if that address is already connected (BindCallback), or after a new
 * connection (BindResultCallback, then RebindCallback).
 */
package app.device.binding;

import adapter.DeviceAdapter;

import android.app.Dialog;

import api.DeviceApi;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

public final class DeviceItemClickListener implements DeviceAdapter.ItemClickListener {

    public final MapsActivity activity;

    @Override
    public final void onItemClick(int position) {
        // position must be a valid index into activity.deviceList, or get throws.
        DeviceListBean deviceListBean = activity.deviceList.get(position);
        if (!deviceListBean.isAround()) {
            DeviceApi.reportBattery(activity, deviceListBean.getPhone(), "N/A", deviceListBean.getDevSn());
        } else {
            BleManager manager = activity.bleManager;
            if (manager != null) {
                manager.stop();
            }
            Dialog dialog = activity.loadingDialog;
            if (dialog != null) {
                dialog.show();
            }
            if (manager != null && manager.connected) {
                // Already connected to this device: read the battery directly.
                if (manager.getConnectedAddress().equals(deviceListBean.getDevAddress())) {
                    manager.readBattery(new BindCallback(activity, deviceListBean));
                    return;
                }
            }
            if (manager != null) {
                // Reached when nothing is connected or a different address is connected; with a
                // null manager nothing further runs.
                manager.connect(deviceListBean.getDevAddress(), new BindResultCallback(activity, deviceListBean));
            }
        }
    }

    public DeviceItemClickListener(MapsActivity activity) {
        this.activity = activity;
    }

}
