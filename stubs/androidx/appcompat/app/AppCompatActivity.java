/*
 * Stand-in for AndroidX's AppCompatActivity (AndroidX is not served here): a plain Activity whose
 * permission launchers ask through the activity's permission request and answer their callback
 * from its result.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    /** The request code of the first launcher; each later registration takes the next one. */
    private static final int FIRST_REQUEST_CODE = 0xA000;
    private final List<ActivityResultCallback<Boolean>> permissionCallbacks = new ArrayList<>();

    public ActivityResultLauncher<String> registerForActivityResult(
            ActivityResultContracts.RequestPermission contract, ActivityResultCallback<Boolean> callback) {
        int requestCode = FIRST_REQUEST_CODE + permissionCallbacks.size();
        permissionCallbacks.add(callback);
        return new ActivityResultLauncher<String>() {
            @Override
            public void launch(String permission) {
                requestPermissions(new String[] {permission}, requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < permissionCallbacks.size()) {
            permissionCallbacks.get(index).onActivityResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
