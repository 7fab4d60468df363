/*
 * Empty device-admin receiver; its class identifies this app's admin component.
 */
package com.syvalin.mxlock;

import android.app.admin.DeviceAdminReceiver;

public class MxLockDeviceAdminReceiver extends DeviceAdminReceiver {
}
