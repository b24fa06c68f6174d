/*
 * An AlertDialog showing the loading text that the user cannot cancel, so the code that shows it
 * must also dismiss it.
 */
package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.baichuang.bletracker.R;

/**
 * The app's loading dialog, shown while a tag or the server is asked.
 */
public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.loading));
        setCancelable(false);
    }
}
