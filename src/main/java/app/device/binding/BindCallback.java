/*
 * Relays a battery read to the UI thread. DeviceItemClickListener starts this read when the tapped
 * device is already the connected one. A failed read posts DeviceUiTask with mode 0, and a level
 * posts EqUpdater with mode 0 to save and report it.
 */
package app.device.binding;

import callback.BatteryListener;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;

public final class BindCallback implements BatteryListener {

    public final MapsActivity activity;
    public final DeviceListBean bean;

    public BindCallback(MapsActivity activity, DeviceListBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
    public final void onReadFailed() {
        activity.runOnUiThread(new DeviceUiTask(activity, bean, 0));
    }

    @Override
    public final void onBatteryRead(int level) {
        activity.runOnUiThread(new EqUpdater(activity, bean, level, 0));
    }
}
