/*
 * Reports whether the app holds specific runtime permissions, treating every check as granted
 * below API 23, where permissions are granted at install time.
 */
package com.cynerix.goup.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Permissions {

    /**
     * Granted status is judged by the coarse location permission alone; no Bluetooth permission is
     * checked here.
     */
    public static boolean hasBluetoothPermission(Context context) {
        //Bluetooth permissions dangerous for API 23 or higher
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        // The SDK test runs first, so checkSelfPermission, which only exists from API 23, is never
        // called on older devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactPermission(Context context) {
        //Contact permissions dangerous for API 23 or higher
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
