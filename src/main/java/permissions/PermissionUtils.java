package permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.pesdk.ui.activity.ImgLyIntent;

/**
 * Asks for the runtime permissions the photo editor needs before it starts, and hands the answer
 * to the callback of the request.
 */
public final class PermissionUtils {
    private static final int FIRST_REQUEST_CODE = 0x4d2;
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();
    private static int nextRequestCode = FIRST_REQUEST_CODE;

    private PermissionUtils() {
    }

    public interface PermissionCallback {
        void permissionGranted();

        void permissionDenied();
    }

    /**
     * @return true if the permission is not granted yet
     */
    public static boolean shouldRequest(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true if every permission given (empty slots are skipped) is granted
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (permission != null && shouldRequest(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void requestPermissions(ImgLyIntent.ActivityHost host, String[] permissions, PermissionCallback callback) {
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            if (permission != null) {
                asked.add(permission);
            }
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        host.requestPermissions(asked.toArray(new String[0]), requestCode);
    }

    /**
     * Passes the answer of a request made here to its callback: granted only when every
     * permission was granted.
     */
    public static synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionDenied();
        }
    }
}
