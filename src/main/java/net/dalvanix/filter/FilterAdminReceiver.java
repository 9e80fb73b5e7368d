package net.dalvanix.filter;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that DeviceAdminGuard adds and removes; while it is active the app
 * can't be uninstalled. Its policies are in res/xml/device_admin.xml.
 */
public final class FilterAdminReceiver extends DeviceAdminReceiver {
}
