/*
 * Creates the loading dialog for a context; each call returns a new one.
 */
package dialog;

import android.content.Context;

import dialogs.LoadingDialog;

public final class DialogUtils {

    public static LoadingDialog createLoadingDialog(Context context) {
        return new LoadingDialog(context);
    }
}
