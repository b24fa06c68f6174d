/*
 * Runnable posted to the UI thread that closes the activity's loading dialog and shows the message
 * for a failed unbinding.
 */
package app.device.binding;

import com.baichuang.bletracker.MapsActivity;
import com.baichuang.bletracker.R;

import dialogs.LoadingDialog;

import util.Utils;

/**
 * UI-thread end of a failed unbinding: mode 2 to 8 says what failed.
 */
public final class MapsUiTask implements Runnable {

    private static final int[] MESSAGES = {R.string.request_failed, R.string.server_error,
            R.string.tag_refused_unbind, R.string.connect_failed, R.string.tag_disconnected,
            R.string.server_refused_unbind, R.string.tag_refused_unbind_after_connect};

    public final MapsActivity activity;
    public final int mode;

    public MapsUiTask(MapsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        LoadingDialog dialog = activity.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // MESSAGES starts at mode 2, so mode 2 picks the first entry and mode 8 the seventh; a
        // mode outside 2 to 8 throws ArrayIndexOutOfBoundsException.
        Utils.showMessage(activity, activity.getString(MESSAGES[mode - 2]));
    }
}
