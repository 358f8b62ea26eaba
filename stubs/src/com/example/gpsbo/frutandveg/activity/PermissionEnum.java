// Stand-in for the runtime-permission helper library that no registry here serves (see README):
// the permissions Databaseload asks for, each with its platform name.
package com.example.gpsbo.frutandveg.activity;

import android.Manifest;

public enum PermissionEnum {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
