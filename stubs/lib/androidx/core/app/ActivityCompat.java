// Stand-in for AndroidX core (androidx.core:core, not available here): only the permission check
// the app uses.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
