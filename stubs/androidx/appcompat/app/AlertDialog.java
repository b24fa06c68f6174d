// Stand-in for androidx.appcompat's AlertDialog (an AAR that no class path here takes): hands on to the framework's.
package androidx.appcompat.app;

import android.content.Context;

/**
 * Extends the framework dialog here; the androidx class extends AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
