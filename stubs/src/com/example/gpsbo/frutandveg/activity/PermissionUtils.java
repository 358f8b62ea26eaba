// Stand-in for the runtime-permission helper library that no registry here serves (see README):
// the platform's own permission check.
package com.example.gpsbo.frutandveg.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionUtils {

    public static boolean isGranted(Context context, PermissionEnum permission) {
        return context.checkPermission(permission.getPermission(), Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
