/*
 * Runnable posted to the UI thread that closes the loading dialog and shows a toast picked from
 * MESSAGES by mode. Modes 0 to 2 only show a message. Mode 3 also deletes the tag's database row,
 * removes it from the activity's list and refreshes the adapter.
 */
package app.device.binding;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.MapsActivity;
import com.baichuang.bletracker.R;

import dialogs.LoadingDialog;

import util.Utils;

/**
 * UI-thread end of a tag's battery read (modes 0 to 2: what failed) or of its unbinding.
 */
public final class DeviceUiTask implements Runnable {

    private static final int UNBOUND = 3;
    /**
     * Indexed directly by mode, so mode must be 0 to 3; UNBOUND selects the last entry.
     */
    private static final int[] MESSAGES = {R.string.read_failed, R.string.connect_failed,
            R.string.read_failed_after_connect, R.string.unbound};

    public final MapsActivity activity;
    public final DeviceListBean bean;
    public final int mode;

    public DeviceUiTask(MapsActivity activity, DeviceListBean bean, int mode) {
        this.activity = activity;
        this.bean = bean;
        this.mode = mode;
    }

    /** The tag has been unbound: it leaves the database and the list. */
    public DeviceUiTask(DeviceListBean bean, MapsActivity activity) {
        this(activity, bean, UNBOUND);
    }

    @Override
    public void run() {
        LoadingDialog dialog = activity.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (mode == UNBOUND) {
            bean.delete();
            activity.deviceList.remove(bean);
            activity.adapter.notifyDataSetChanged();
        }
        Utils.showMessage(activity, activity.getString(MESSAGES[mode]));
    }
}
