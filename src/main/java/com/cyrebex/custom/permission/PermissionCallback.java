/*
 * Reports the outcome of a permission request: granted or refused.
 */
package com.cyrebex.custom.permission;

public interface PermissionCallback {
	void permissionGranted();
	void permissionRefused();
}
