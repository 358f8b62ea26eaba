// Stand-in for the runtime-permission helper library that no registry here serves (see README):
// receives the sorted answers of a permission request.
package com.example.gpsbo.frutandveg.activity;

import java.util.ArrayList;

public interface FullCallback {

    void result(ArrayList<PermissionEnum> permissionAccepted,
                ArrayList<PermissionEnum> permissionDenied,
                ArrayList<PermissionEnum> permissionDeniedForever,
                ArrayList<PermissionEnum> permissionForwardToSetting);
}
