// Stand-in for the runtime-permission helper library that no registry here serves (see README):
// asked whether denied permissions should be requested again.
package com.example.gpsbo.frutandveg.activity;

public interface AskagainCallback {

    void showRequestPermission(UserResponse response);

    interface UserResponse {
        /** true asks again for the denied permissions, false goes on with the answers as they are. */
        void result(boolean askagain);
    }
}
