/*
 * Relays the battery read that BindResultCallback starts right after a new connection to the UI
 * thread. A failed read posts DeviceUiTask with mode 2, and a level posts EqUpdater with mode 1.
 */
package app.device.binding;

import callback.BatteryListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

public final class RebindCallback implements BatteryListener {

    public final MapsActivity activity;
    public final DeviceListBean bean;

    public RebindCallback(MapsActivity activity, DeviceListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    public final void onReadFailed() {
        activity.runOnUiThread(new DeviceUiTask(activity, bean, 2));
    }

    @Override
    public final void onBatteryRead(int level) {
        activity.runOnUiThread(new EqUpdater(activity, bean, level, 1));
    }
}
