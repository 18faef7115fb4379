/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat, holding the runtime
 * permission calls that the served support-v4 r7 lacks. It hands them on to the framework
 * (API 23 and higher). Compiled from source, it comes before r7's class of the same name.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
