// Stand-in for the runtime-permission helper library that no registry here serves (see README):
// asks the activity's platform request for the permissions not yet granted, and sorts the answers
// that onRequestPermissionsResult hands to handleResult.
package com.example.gpsbo.frutandveg.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionManager {

    private static final int REQUEST_CODE = 9001;
    // The request waiting for its result.
    private static PermissionManager pending;

    private final Activity activity;
    private ArrayList<PermissionEnum> permissions = new ArrayList<>();
    private boolean askagain;
    private AskagainCallback askagainCallback;
    private FullCallback fullCallback;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager permissions(ArrayList<PermissionEnum> permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionManager askagain(boolean askagain) {
        this.askagain = askagain;
        return this;
    }

    public PermissionManager askagainCallback(AskagainCallback askagainCallback) {
        this.askagainCallback = askagainCallback;
        return this;
    }

    public PermissionManager callback(FullCallback fullCallback) {
        this.fullCallback = fullCallback;
        return this;
    }

    public void ask() {
        ArrayList<String> missing = new ArrayList<>();
        for (PermissionEnum permission : permissions) {
            if (!PermissionUtils.isGranted(activity, permission)) {
                missing.add(permission.getPermission());
            }
        }
        if (missing.isEmpty()) {
            if (fullCallback != null) {
                fullCallback.result(new ArrayList<>(permissions), new ArrayList<PermissionEnum>(),
                        new ArrayList<PermissionEnum>(), new ArrayList<PermissionEnum>());
            }
            return;
        }
        pending = this;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Accepted: granted now or before. Denied: every permission refused. Denied forever: refused
     * where the platform will no longer ask ("don't ask again"), so only the system settings can
     * grant them, and those are also the ones to forward to the settings.
     */
    public static void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionManager manager = pending;
        if (requestCode != REQUEST_CODE || manager == null) {
            return;
        }
        pending = null;
        final ArrayList<PermissionEnum> accepted = new ArrayList<>();
        final ArrayList<PermissionEnum> denied = new ArrayList<>();
        final ArrayList<PermissionEnum> deniedForever = new ArrayList<>();
        for (PermissionEnum permission : manager.permissions) {
            int index = Arrays.asList(permissions).indexOf(permission.getPermission());
            boolean granted = index < 0 ? PermissionUtils.isGranted(manager.activity, permission)
                    : grantResults[index] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                accepted.add(permission);
            } else {
                denied.add(permission);
                if (!manager.activity.shouldShowRequestPermissionRationale(permission.getPermission())) {
                    deniedForever.add(permission);
                }
            }
        }
        if (!denied.isEmpty() && manager.askagain && manager.askagainCallback != null) {
            manager.askagainCallback.showRequestPermission(new AskagainCallback.UserResponse() {
                @Override
                public void result(boolean askagain) {
                    if (askagain) {
                        manager.ask();
                    } else {
                        manager.report(accepted, denied, deniedForever);
                    }
                }
            });
        } else {
            manager.report(accepted, denied, deniedForever);
        }
    }

    private void report(ArrayList<PermissionEnum> accepted, ArrayList<PermissionEnum> denied,
                        ArrayList<PermissionEnum> deniedForever) {
        if (fullCallback != null) {
            fullCallback.result(accepted, denied, deniedForever, new ArrayList<>(deniedForever));
        }
    }
}
