/*
 * Checks and requests runtime permissions for one activity under a single request code, and turns
 * a refusal into a short toast. The activity has to pass its onRequestPermissionsResult arguments
 * on to handleResult. Results for any other request code are ignored, so other requests made by
 * the same activity never produce this toast.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnevex.nosoundsringtones.R;

/**
 * Asks the system for runtime permissions on behalf of one activity.
 */
public class PermissionHelper {
    static final int REQUEST_CODE = 1001;
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when every listed permission is granted. An empty array also gives true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    // Tells the user when a permission asked for by this helper was refused.
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // The first refused entry shows a single toast and stops. An empty result array shows
        // nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.permission_needed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
