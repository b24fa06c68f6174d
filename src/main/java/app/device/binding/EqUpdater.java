/*
 * Both branches run identical steps on the UI thread, so mode only tells which callback posted the
 * task: BindCallback passes 0 and RebindCallback passes 1.
 */
package app.device.binding;

import api.DeviceApi;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

import dialogs.LoadingDialog;

import util.Utils;

/**
 * Stores a freshly read battery level on the device and reports it.
 */
public final class EqUpdater implements Runnable {

    /**
     * Has no effect on behavior; any value runs the same steps.
     */
    public final int mode;
    public final MapsActivity activity;
    public final DeviceListBean bean;
    public final int level;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LoadingDialog dialog = activity.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The level is stored as text, so 85 becomes "85", and the date is stamped.
                // updateAll then writes the bean to the stored rows whose devAddress equals this
                // device's address. The report sends that same text.
                bean.setEq(String.valueOf(level));
                bean.setEqdate(Utils.currentDate());
                bean.updateAll("devAddress = ?", bean.getDevAddress());
                DeviceApi.reportBattery(activity, bean.getPhone(), bean.getEq(), bean.getDevSn());
                return;
            }
            default: {
                LoadingDialog dialog = activity.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                bean.setEq(String.valueOf(level));
                bean.setEqdate(Utils.currentDate());
                bean.updateAll("devAddress = ?", bean.getDevAddress());
                DeviceApi.reportBattery(activity, bean.getPhone(), bean.getEq(), bean.getDevSn());
                return;
            }
        }
    }

    public EqUpdater(MapsActivity activity, DeviceListBean bean, int level, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.bean = bean;
        this.level = level;
    }
}
