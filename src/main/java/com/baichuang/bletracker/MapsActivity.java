/*
 * Starting activity that opens the tag database, loads the stored tags into the shared list and
 * adapter, requests the Bluetooth and location permissions and starts the BLE scan. Its public
 * fields hold the state that BleManager, DeviceApi and the UI tasks read and change. Unbinding
 * takes one of three paths, depending on whether the scan has seen the tag and whether it is
 * already the connected one.
 */
package com.baichuang.bletracker;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import adapter.DeviceAdapter;

import api.DeviceApi;

import app.device.binding.DeviceItemClickListener;
import app.device.binding.DeviceUiTask;
import app.device.binding.UnbindCallback;

import ble.BleManager;

import com.baichuang.bean.DeviceListBean;

import dialog.DialogUtils;

import dialogs.LoadingDialog;

import java.util.List;

/**
 * The app's start: the list of the user's tags above the map of the current tag.
 */
public class MapsActivity extends Activity {

    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    public BleManager bleManager;
    public LoadingDialog loadingDialog;
    public DeviceListBean currentDevice;
    public List<DeviceListBean> deviceList;
    public DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceListBean.open(this);
        deviceList = DeviceListBean.findAll();
        if (!deviceList.isEmpty()) {
            // The first stored tag becomes current; with no stored tags currentDevice stays null.
            currentDevice = deviceList.get(0);
        }
        loadingDialog = DialogUtils.createLoadingDialog(this);
        bleManager = new BleManager(this);
        adapter = new DeviceAdapter(this, deviceList, new DeviceItemClickListener(this),
                position -> unbindDevice(deviceList.get(position)));
        // The map fragment in this layout asks for currentDevice's location as soon as it is created.
        setContentView(R.layout.activity_maps);
        ((ListView) findViewById(R.id.device_list)).setAdapter(adapter);
        // The scan starts without waiting for the answer to the permission request.
        requestPermissions(PERMISSIONS, 1);
        bleManager.start();
    }

    /** Releases the tag on the server and, when it is in range, resets it over BLE. */
    public void unbindDevice(DeviceListBean bean) {
        // A tag the scan has not seen is only released on the server.
        if (!bean.isAround()) {
            loadingDialog.show();
            DeviceApi.unbindDevice(bean, new UnbindCallback(this, bean));
            return;
        }
        bleManager.stop();
        loadingDialog.show();
        // When this tag is already connected, the server release runs at once; otherwise connect
        // runs first, with the same UnbindCallback as its ConnectListener.
        if (bleManager.connected && bleManager.getConnectedAddress().equals(bean.getDevAddress())) {
            // DeviceApi.unbind reads currentDevice, so it must point at this tag before the call.
            currentDevice = bean;
            DeviceApi.unbind(this, new UnbindCallback(this, bean));
        } else {
            bleManager.connect(bean.getDevAddress(), new UnbindCallback(this, bean));
        }
    }

    public static void onDeviceUnbound(MapsActivity activity, DeviceListBean bean) {
        // Can be called from any thread, because the database and list changes are posted to the
        // UI thread.
        activity.runOnUiThread(new DeviceUiTask(bean, activity));
    }
}
