// Stand-in for androidx.core's ContextCompat (an AAR that no class path here takes): hands on to the framework.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
